/*
 * Exercises ScanActivity by feeding QR codes as NV21 frames to Robolectric's shadow camera. A
 * pairing link finishes the scan with RESULT_OK, after which the console shows it is bound and
 * probes the host. Other codes keep the scanner open with a hint toast. A denied camera permission
 * finishes the scanner with a hint to paste the link instead. freshApp() before each test clears
 * cached settings, so no pairing survives from an earlier test.
 */
package com.tellalor.pet

import android.Manifest
import android.app.Activity
import android.app.Application
import android.hardware.Camera
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.tellalor.pet.stub.HostStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val host = HostStandIn().start()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun clean() = freshApp()

    @After fun stop() = host.stop()

    /** Shows [text] as a QR code at error-correction [level] to the scanner's camera: one NV21 preview frame. */
    private fun show(scan: ScanActivity, text: String, level: ErrorCorrectionLevel = ErrorCorrectionLevel.L) {
        @Suppress("DEPRECATION")
        val camera = ScanActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scan) as Camera
        @Suppress("DEPRECATION")
        val size = camera.parameters.previewSize
        val (w, h) = size.width to size.height
        // Encodes the code at the preview's own size, so the symbol fills the frame.
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h, mapOf(EncodeHintType.ERROR_CORRECTION to level))
        // NV21 holds w*h luma bytes followed by w*h/2 chroma bytes, so 640x480 gives 460800 bytes;
        // 128 is neutral chroma.
        val frame = ByteArray(w * h * 3 / 2) { 128.toByte() }
        // Only luma is drawn: a dark module is 0 and a light one is -1, which is byte 0xFF.
        for (y in 0 until h) for (x in 0 until w) frame[y * w + x] = if (code[x, y]) 0 else -1
        // Calls the preview callback the activity registered, as if the camera had delivered this
        // frame.
        shadowOf(camera).invokePreviewCallback(frame)
    }

    @Test
    fun scanningTheHostsCodePairsAndTheConsoleConnects() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val console = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        console.findViewById<android.view.View>(R.id.scanBtn).performClick()
        // The console started the scanner for a result; building the scanner from that intent
        // matches what the console sent.
        val asked = shadowOf(console).nextStartedActivityForResult
        val scan = Robolectric.buildActivity(ScanActivity::class.java, asked.intent).setup().get()
        // Like a camera, keep sending frames, each at the next level: zxing reads some symbols at L only as M, Q or H.
        val levels = generateSequence { ErrorCorrectionLevel.values().asSequence() }.flatten().iterator()
        // Checks isFinishing first, so no frame is sent after the scan has finished.
        until("the scan result") { scan.isFinishing.also { if (!it) show(scan, host.pairLink, levels.next()) } }
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        // The result carries no data Intent, so the console's toast and saved token here can't
        // depend on one.
        shadowOf(console).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertEquals("已绑定 · 大肥鱼在线", ShadowToast.getTextOfLatestToast())
        val title = console.findViewById<TextView>(R.id.statusTitle)
        // The probe runs in the background, so wait for the title to change.
        until("the probe") { title.text == "大肥鱼 · 已连接" }
        assertEquals(host.token, PetSettings.load(app).token)
    }

    @Test
    fun aCodeThatIsNotForPairingKeepsScanning() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        // A Wi-Fi code and an ordinary URL, neither of them a pairing link.
        for (code in listOf("WIFI:S:garden;T:WPA;P:flowers;;", "https://example.com/menu")) {
            // Clears earlier toasts, so the wait below sees this code's hint and not the previous
            // one's.
            ShadowToast.reset()
            show(scan, code)
            until("the hint") { ShadowToast.getTextOfLatestToast() == "这不是大肥鱼的配对码" }
        }
        assertFalse(scan.isFinishing)
        assertFalse(PetSettings.load(app).ready)
    }

    @Test
    fun deniedCameraFinishesWithTheHintToPaste() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        val ask = shadowOf(scan).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        // -1 is PackageManager.PERMISSION_DENIED, standing in for the user refusing in the dialog.
        scan.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(-1))
        assertTrue(scan.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("粘贴配对链接"))
    }
}
