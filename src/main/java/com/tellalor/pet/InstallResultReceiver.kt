package com.tellalor.pet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * PackageInstaller 会话的回执：要用户确认就把系统确认页拉起来；
 * 其余结果转成 [UpdateManager.ACTION_INSTALL_RESULT] 广播（status = ok / failed，message）。
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        val ok = status == PackageInstaller.STATUS_SUCCESS
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        context.sendBroadcast(Intent(UpdateManager.ACTION_INSTALL_RESULT).setPackage(context.packageName)
            .putExtra(UpdateManager.EXTRA_STATUS, if (ok) "ok" else "failed")
            .putExtra(UpdateManager.EXTRA_MESSAGE, if (ok) message else message.ifBlank { "安装失败（$status）" }))
    }
}
