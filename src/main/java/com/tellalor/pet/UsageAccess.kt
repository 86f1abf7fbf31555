/*
 * Reports whether this app holds the usage-stats app-op and opens the system settings page where
 * the user can grant it.
 */
package com.tellalor.pet

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings

/**
 * 「使用情况访问」授权：查询授权态、跳系统页让用户授予。
 */
object UsageAccess {

    /** 授权态：查不到(旧版/异常) 不阻塞 -> 视为已给，免误报。 */
    fun granted(context: Context): Boolean = try {
        // Only MODE_ALLOWED counts as granted, and checkOpNoThrow avoids a SecurityException.
        val aom = context.getSystemService(AppOpsManager::class.java)
        aom.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName,
        ) == AppOpsManager.MODE_ALLOWED
    } catch (_: Exception) { true }

    /** 跳系统「使用情况访问」页等用户授。静默失败。 */
    fun open(context: Context) {
        // NEW_TASK lets this start from a non-Activity context.
        try {
            context.startActivity(
                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {}
    }
}
