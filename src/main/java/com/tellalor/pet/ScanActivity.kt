package com.tellalor.pet

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors

/**
 * 扫宿主的配对二维码：相机预览（代码里搭的界面），预览帧交给 zxing 解码，
 * 认出配对码就存下宿主和令牌，RESULT_OK 返回；认不出就提示一下接着扫。
 */
@Suppress("DEPRECATION")
class ScanActivity : Activity(), SurfaceHolder.Callback {
    private var camera: Camera? = null
    private var surface: SurfaceHolder? = null
    private val decoder = Executors.newSingleThreadExecutor()
    @Volatile private var decoding = false
    private var lastHint = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preview = SurfaceView(this)
        preview.holder.addCallback(this)
        setContentView(FrameLayout(this).apply {
            addView(preview)
            addView(TextView(this@ScanActivity).apply {
                text = "对准电脑上的配对二维码"
                setTextColor(getColor(R.color.pet_text))
                setPadding(0, 0, 0, 48)
            }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        })
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_CAMERA) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openCamera()
        else giveUp("没有相机权限")
    }

    override fun onResume() {
        super.onResume()
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera()
    }

    override fun onPause() {
        closeCamera()
        super.onPause()
    }

    override fun onDestroy() {
        decoder.shutdownNow()
        super.onDestroy()
    }

    private fun openCamera() {
        if (camera != null) return
        val cam = try { Camera.open() } catch (_: Exception) { null } ?: return giveUp("打不开相机")
        camera = cam
        val size = cam.parameters.previewSize
        cam.setPreviewCallback { data, _ -> if (data != null) onFrame(data, size.width, size.height) }
        surface?.let { startPreview(it) }
    }

    private fun closeCamera() {
        val cam = camera ?: return
        camera = null
        runCatching { cam.setPreviewCallback(null); cam.stopPreview(); cam.release() }
    }

    private fun startPreview(holder: SurfaceHolder) {
        val cam = camera ?: return
        runCatching { cam.setPreviewDisplay(holder); cam.startPreview() }
    }

    override fun surfaceCreated(holder: SurfaceHolder) { surface = holder; startPreview(holder) }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) { surface = null }

    /** 一次只解一帧，解码在后台线程；NV21 的前 w*h 字节就是亮度。 */
    private fun onFrame(data: ByteArray, width: Int, height: Int) {
        if (decoding) return
        decoding = true
        decoder.execute {
            val text = try {
                val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
                QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
            } catch (_: Exception) { null }
            runOnUiThread {
                decoding = false
                if (text != null) onCode(text)
            }
        }
    }

    private fun onCode(text: String) {
        if (isFinishing) return
        val c = PetSettings.load(this)
        val pair = PetConfig.parsePairPayload(text, c.baseUrl)
        if (pair == null) {
            // 同一张不认识的码只提示一次。
            if (text != lastHint) Toast.makeText(this, "这不是大肥鱼的配对码", Toast.LENGTH_SHORT).show()
            lastHint = text
            return
        }
        PetSettings.save(this, c.copy(baseUrl = pair.first, token = pair.second))
        setResult(RESULT_OK)
        finish()
    }

    private fun giveUp(why: String) {
        Toast.makeText(this, "$why，可以在设置里粘贴配对链接", Toast.LENGTH_LONG).show()
        finish()
    }

    private companion object { const val REQ_CAMERA = 7 }
}
