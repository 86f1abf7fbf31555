/*
 * Checks the server for a newer build, downloads its APK into filesDir/update with SHA-256
 * verification, and hands it to a PackageInstaller self-update session. The expected order is
 * check, then download with the returned Info, then canInstall or openInstallPermission, then
 * install. The "pet_prefs" SharedPreferences hold the last auto-check time and the pending-APK
 * record, which cachedApk reads and dropCache clears. Install outcomes arrive through
 * InstallResultReceiver, while failures before commit are broadcast here as ACTION_INSTALL_RESULT.
 */
package com.tellalor.pet

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * 自更新：检查新版、下载 APK（sha256 对不上即丢弃）、经 PackageInstaller 会话自我更新。
 */
class UpdateManager(private val ctx: Context, private val client: PetClient) {

    /**
     * One offered release as parsed by check. path is a full url or a server-relative download
     * path, and a blank sha256 makes download skip verification.
     */
    data class Info(
        val versionCode: Int,
        val versionName: String,
        val path: String,
        val sha256: String,
        val size: Long,
        val notes: String,
    )

    /** 最近一次 [check] 的结果（纯内存）。 */
    @Volatile
    var lastCheck: String = ""
        /**
         * check sets this to "error", "none" or "ok". It stays empty until the first check.
         */
        private set

    /** 最近一次装前异常的「类名: 消息」。 */
    @Volatile
    var lastError: String = ""
        /**
         * Only install's failure path writes this, and a later successful install does not clear
         * it.
         */
        private set

    /**
     * Uses the int versionCode from the package manager and falls back to the build-time constant
     * if the lookup throws.
     */
    fun currentVersionCode(): Int = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
    } catch (_: Exception) { BuildConfig.VERSION_CODE }

    fun currentVersionName(): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Exception) { BuildConfig.VERSION_NAME }

    /**
     * A transport failure, or a body without "ok": true, gives "error". A versionCode not above
     * the installed one gives "none". For example, server 42 against installed 42 returns null. A
     * missing versionCode reads as 0 and so always gives "none".
     */
    fun check(): Info? = client.update().let { r ->
        if (!r.ok) { lastCheck = "error"; Log.i(TAG, "check 失败：${r.code}"); return null }
        val j = r.json
        if (j == null || !j.optBoolean("ok", false)) { lastCheck = "error"; return null }
        val code = j.optInt("versionCode", 0)
        if (code <= currentVersionCode()) { lastCheck = "none"; return null }
        var url = j.optString("url")
        // With no url, the path is built from the "file" field and passed as it is to
        // client.downloadTo.
        if (url.isBlank()) url = "/pet-voice/download/" + j.optString("file")
        if (url.isBlank()) return null
        // A missing size defaults to 0. lastCheck becomes "ok" only once an Info has been built.
        Info(code, j.optString("versionName"), url, j.optString("sha256"),
            j.optLong("size", 0), j.optString("notes")).also { lastCheck = "ok" }
    }

    /**
     * Returns true when more than six hours (21,600,000 ms) have passed since markChecked stored a
     * time. With nothing stored the time reads as 0, so the first call is true. This method
     * records nothing, so callers must call markChecked themselves.
     */
    fun shouldAutoCheck(): Boolean {
        val sp = ctx.getSharedPreferences("pet_prefs", Context.MODE_PRIVATE)
        return System.currentTimeMillis() - sp.getLong(PREFS_LAST_CHECK, 0) > 6 * 3600_000L
    }

    fun markChecked() {
        ctx.getSharedPreferences("pet_prefs", Context.MODE_PRIVATE)
            .edit().putLong(PREFS_LAST_CHECK, System.currentTimeMillis()).apply()
    }

    /** 下载新 APK 到 filesDir/update（带进度；已有且校验通过的缓存直接返回）。 */
    fun download(info: Info, onProgress: ((Int) -> Unit)? = null): File? {
        val dir = File(ctx.filesDir, "update").apply { mkdirs() }
        // The name includes both versionName and versionCode, so each release gets its own cache
        // file and the loop below removes the rest.
        val dest = File(dir, "jingling-${info.versionName}-${info.versionCode}.apk")
        // 旧版本缓存清掉
        dir.listFiles()?.forEach { if (it.name != dest.name) it.delete() }
        // A cached file is reused only when a hash is known and matches. With a blank sha256 the
        // file is always downloaded again.
        if (dest.exists() && info.sha256.isNotBlank() && sha256(dest) == info.sha256) return dest
        val n = client.downloadTo(info.path, dest, onProgress)
        if (n <= 0L) return null
        // On a mismatch the file is deleted, so a bad copy is never returned by the cache check
        // above on the next call.
        if (info.sha256.isNotBlank() && !sha256(dest).equals(info.sha256, ignoreCase = true)) {
            Log.w(TAG, "sha256 不匹配，丢弃本次下载")
            dest.delete()
            return null
        }
        return dest
    }

    /** 向服务器打一条升级进度/错误日志。尽力而为。 */
    fun report(tag: String, msg: String) {
        // Exceptions are swallowed, so a failed report never interrupts the update flow.
        try { client.log(tag, msg) } catch (_: Exception) {}
    }

    /**
     * 本地是否有一个下好的、比当前版新的 APK 待装。
     */
    fun cachedApk(): Pair<File, Int>? {
        val sp = ctx.getSharedPreferences("pet_prefs", Context.MODE_PRIVATE)
        val path = sp.getString("pending_apk_path", "").orEmpty()
        val code = sp.getInt("pending_apk_code", 0)
        // Returns a result only if a path is recorded, its code is above the installed one, and
        // the file is non-empty. A record for 42 read after 42 is installed returns null.
        if (path.isBlank() || code <= currentVersionCode()) return null
        val f = File(path)
        return if (f.isFile && f.length() > 0) f to code else null
    }

    /** 丢掉待装记录和 update 目录里的所有缓存文件。 */
    fun dropCache() {
        ctx.getSharedPreferences("pet_prefs", Context.MODE_PRIVATE).edit()
            .remove("pending_apk_path").remove("pending_apk_code").remove("pending_apk_name").apply()
        try { File(ctx.filesDir, "update").listFiles()?.forEach { it.delete() } } catch (_: Exception) {}
    }

    /**
     * If the query throws, this reports true, so callers go on to install instead of opening the
     * settings page.
     */
    fun canInstall(): Boolean = try {
        ctx.packageManager.canRequestPackageInstalls()
    } catch (_: Exception) { true }

    /** 跳系统页开「允许安装未知应用」这档开关。 */
    fun openInstallPermission() {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity.
            ctx.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Log.w(TAG, "打不开安装权限页：${e.javaClass.simpleName}")
        }
    }

    /** 提交给包安装器了=true；真正装没装上靠 [InstallResultReceiver] 回执，这里只管“没能送去装”。 */
    fun install(file: File): Boolean = try {
        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)                // 自我更新
        // The session ID is also used as the PendingIntent request code below, so each session
        // gets its own receipt.
        val sessionId = pi.createSession(params)
        pi.openSession(sessionId).use { session ->
            try {
                session.openWrite("base.apk", 0, file.length()).use { out ->
                    FileInputStream(file).use { it.copyTo(out) }
                    // fsync makes the written bytes durable before commit hands them to the
                    // installer.
                    session.fsync(out)
                }
                val intent = Intent(ctx, InstallResultReceiver::class.java)
                // 可变 flag：静默装要用系统填回执细节；Android 12+ 必须显式声明可变性。
                val flagMutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                val receipt = PendingIntent.getBroadcast(
                    ctx, sessionId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or flagMutable
                )
                // commit is asynchronous, and the result reaches InstallResultReceiver through the
                // receipt's intent sender.
                session.commit(receipt.intentSender)
            } catch (e: Exception) {
                // 没能送去装：丢掉这个安装会话和已写入的数据，再往外报失败
                session.abandon(); throw e
            }
        }
        // True only means commit returned without throwing, not that the install succeeded.
        true
    } catch (e: Exception) {
        // 装前就崩了：记下、上报并广播失败结果
        lastError = "${e.javaClass.simpleName}: ${e.message}"
        Log.w(TAG, "install 失败：$lastError")
        report("install-session-failed", lastError)
        // This broadcasts the same status listeners get on ACTION_INSTALL_RESULT, here always
        // "failed".
        sendResult("failed", e.message ?: e.javaClass.simpleName)
        false
    }

    /**
     * setPackage limits delivery to this app's own receivers.
     */
    private fun sendResult(status: String, message: String) {
        ctx.sendBroadcast(
            Intent(ACTION_INSTALL_RESULT).setPackage(ctx.packageName)
                .putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_MESSAGE, message)
        )
    }

    /**
     * Streams the file in 64 KiB chunks. Any I/O error yields an empty string, so the hash
     * comparisons in download fail.
     */
    private fun sha256(f: File): String = try {
        val d = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { ins ->
            val buf = ByteArray(65536)
            while (true) { val k = ins.read(buf); if (k <= 0) break; d.update(buf, 0, k) }
        }
        // Each byte becomes two lowercase hex digits, so 32 digest bytes give 64 characters.
        d.digest().joinToString("") { "%02x".format(it) }
    } catch (_: Exception) { "" }

    companion object {
        private const val TAG = "PetUpdate"
        private const val PREFS_LAST_CHECK = "last_update_check"

        /** 安装结果回执的 broadcast action。 */
        const val ACTION_INSTALL_RESULT = "com.tellalor.pet.UPDATE_RECEIPT"
        const val EXTRA_STATUS = "status"
        const val EXTRA_MESSAGE = "message"

    }
}
