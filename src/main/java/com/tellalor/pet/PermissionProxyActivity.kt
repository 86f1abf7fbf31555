/*
 * Shows no UI of its own beyond the system permission dialog. onCreate either reports an already
 * granted microphone permission at once or requests it, and onRequestPermissionsResult reports the
 * user's answer. Every path ends in finishWith, which sends a MIC_RESULT intent with the granted
 * flag to FloatingPetService and closes without animation.
 */
package com.tellalor.pet

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager

/**
 * 透明过渡 Activity：申请 `RECORD_AUDIO` 权限，把授权结果通过 Intent 回传
 * 给 [FloatingPetService]，随即 `finish()` 收尾。**不在自身做 ASR 或录音**。
 */
class PermissionProxyActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 过渡界面不拦截触摸
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        // 已经给过权限就直接回调
        val granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            finishWith(granted = true)
            return
        }

        try {
            // If the request itself throws, it is reported as denied so the service still gets an
            // answer.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
        } catch (ex: Exception) {
            finishWith(granted = false)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_MIC) return
        // An empty result array, which the system can deliver when the request is interrupted,
        // counts as denied.
        finishWith(granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    private fun finishWith(granted: Boolean) {
        try {
            // A failure to reach the service is ignored, and the activity still finishes.
            startService(Intent(this, FloatingPetService::class.java)
                .setAction("com.tellalor.pet.action.MIC_RESULT")
                .putExtra("granted", granted))
        } catch (_: Exception) {}
        finish()
        // 关闭时不要切换动画
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    /** 麦克风权限申请的请求码。 */
    private companion object { const val REQ_MIC = 9001 }
}
