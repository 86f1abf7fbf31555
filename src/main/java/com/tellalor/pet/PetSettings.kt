/*
 * Persists the pet's settings in one private SharedPreferences file, reached through a lazily
 * created cached instance. load and save pass values through PetConfig's clean helpers in both
 * directions, so what is stored and what is returned stay within what those helpers accept. save
 * also runs the server address through normalizeBase. normalizeBase, plaintextHostAllowed and
 * parsePairLink turn typed addresses or pairing links into a base URL, and they refuse plain http
 * to hosts outside the local list. Smaller groups of keys hold the pinned title, the chat session
 * id and a downloaded update waiting to be installed, and every write uses apply.
 */
package com.tellalor.pet

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.io.File

object PetSettings {
    private const val FILE = "pet_prefs"
    private const val K_BASE = "base_url"
    private const val K_TOKEN = "token"
    private const val K_PRESET = "preset"
    private const val K_WAKE = "wake_enabled"
    private const val K_AUTOSTART = "auto_start"
    private const val K_BUBBLE = "bubble"
    private const val K_WAKE_NAME = "wake_name"
    private const val K_SPRITE = "sprite_size"
    private const val K_OUTFIT = "pet_outfit"
    private const val K_DISPLAY = "display_mode"
    // 桌面置顶会话标题 / OpenCode 对话 session id
    private const val K_PINNED = "pinned_title"
    private const val K_CHAT_SESSION = "chat_session"
    // 已下载待安装的 APK
    private const val K_PENDING_APK = "pending_apk_path"
    private const val K_PENDING_CODE = "pending_apk_code"
    private const val K_PENDING_NAME = "pending_apk_name"

    /**
     * Volatile so the unlocked first check in prefs sees an instance that another thread has
     * published.
     */
    @Volatile private var cached: SharedPreferences? = null

    /**
     * Double-checked locking: the fast path returns the cached instance without locking, and the
     * second check inside the lock stops two threads from both creating it. The application
     * context is used so the cached object never holds on to an activity.
     */
    private fun prefs(context: Context): SharedPreferences {
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            val p = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            cached = p
            return p
        }
    }

    fun load(context: Context): PetConfig {
        val p = prefs(context)
        // Missing keys fall back to defaults: empty address and token, preset whale, wake and
        // autostart off, bubble on. Stored values are cleaned again on read, so hand-edited or
        // older data cannot escape the ranges the clean helpers enforce.
        return PetConfig(
            baseUrl = p.getString(K_BASE, "") ?: "",
            token = p.getString(K_TOKEN, "") ?: "",
            preset = p.getString(K_PRESET, "whale") ?: "whale",
            wakeEnabled = p.getBoolean(K_WAKE, false),
            autoStart = p.getBoolean(K_AUTOSTART, false),
            bubble = p.getBoolean(K_BUBBLE, true),
            wakeName = PetConfig.cleanWakeName(p.getString(K_WAKE_NAME, "") ?: ""),
            spriteSize = PetConfig.cleanSpriteSize(p.getInt(K_SPRITE, PetConfig.DEFAULT_SPRITE)),
            outfit = PetConfig.cleanOutfit(p.getString(K_OUTFIT, "")),
            displayMode = PetConfig.cleanDisplayMode(p.getString(K_DISPLAY, "always")),
        )
    }

    fun save(context: Context, cfg: PetConfig) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following load already sees the new config. An address that fails normalizeBase is
        // stored as an empty string.
        prefs(context).edit()
            .putString(K_BASE, normalizeBase(cfg.baseUrl))
            .putString(K_TOKEN, cfg.token.trim())
            .putString(K_PRESET, cfg.preset)
            .putBoolean(K_WAKE, cfg.wakeEnabled)
            .putBoolean(K_AUTOSTART, cfg.autoStart)
            .putBoolean(K_BUBBLE, cfg.bubble)
            .putString(K_WAKE_NAME, PetConfig.cleanWakeName(cfg.wakeName))
            .putInt(K_SPRITE, PetConfig.cleanSpriteSize(cfg.spriteSize))
            .putString(K_OUTFIT, PetConfig.cleanOutfit(cfg.outfit))
            .putString(K_DISPLAY, PetConfig.cleanDisplayMode(cfg.displayMode))
            .apply()
    }

    /** 自动补全 URL 到 [scheme://host][/pet-voice]。解析失败返回空串，避免写入垃圾。
     *  明文策略：https 放行；http 仅放行 plaintextHostAllowed 认可的主机。 */
    fun normalizeBase(raw: String): String {
        var v = raw.trim()
        if (v.isEmpty()) return ""
        if (!v.startsWith("http://") && !v.startsWith("https://")) v = "https://$v"
        val parsed = try { Uri.parse(v) } catch (_: Exception) { return "" }
        val scheme = (parsed.scheme ?: "https").lowercase()
        val authority = parsed.authority ?: return ""
        if (scheme != "https" && !plaintextHostAllowed(authority)) return ""
        var path = parsed.path ?: ""
        path = path.trimEnd(*charArrayOf())
        // A path that does not already end in /pet-voice is replaced, not extended: '/api' becomes
        // '/pet-voice', while '/x/pet-voice' is kept. A trailing slash is then always appended.
        if (!path.endsWith("/pet-voice")) path = "/pet-voice"
        return "$scheme://$authority$path/"
    }

    /** 是否允许明文 http：localhost / 回环 / 本地域名后缀 / 私网地址。 */
    fun plaintextHostAllowed(authority: String): Boolean {
        val host = authority.substringBefore(':').substringAfter('[').substringBefore(']').lowercase()
        if (host.isEmpty()) return false
        if (host == "localhost" || host == "127.0.0.1" || host == "::1" || host == "10.0.2.2") return true
        if (host.endsWith(".local") || host.endsWith(".home")) return true
        if (host.startsWith("192.168.") || host.startsWith("10.")) return true
        if (host.startsWith("172.")) {
            val second = host.split('.').getOrNull(1)?.toIntOrNull()
            if (second != null && second in 16..31) return true
        }
        return false
    }

    /** 解析配对链接 → (baseUrl, token)，未识别返回 null */
    fun parsePairLink(raw: String): Pair<String, String>? {
        // getQueryParameter throws on opaque URIs such as 'mailto:x', so those are rejected before
        // any query lookup.
        val uri = try { Uri.parse(raw.trim()) } catch (_: Exception) { return null }
        if (uri.isOpaque) return null
        // The k parameter takes priority over token when both are present.
        val token = uri.getQueryParameter("k")
            ?: uri.getQueryParameter("token")
            ?: return null
        if (token.isBlank()) return null
        val base = normalizeBase(raw)
        if (base.isEmpty()) return null
        return base to token.trim()
    }

    // ---- 桌面置顶会话 ----
    fun pinnedTitle(context: Context): String =
        prefs(context).getString(K_PINNED, "") ?: ""

    fun savePinnedTitle(context: Context, title: String) {
        prefs(context).edit().putString(K_PINNED, title.trim()).apply()
    }

    // ---- OpenCode 对话 session ----
    fun chatSession(context: Context): String =
        prefs(context).getString(K_CHAT_SESSION, "") ?: ""

    fun saveChatSession(context: Context, sessionId: String) {
        prefs(context).edit().putString(K_CHAT_SESSION, sessionId.trim()).apply()
    }

    /**
     * Removing the key makes chatSession return an empty string again.
     */
    fun clearChatSession(context: Context) {
        prefs(context).edit().remove(K_CHAT_SESSION).apply()
    }

    /** 保存已下载待安装的更新 APK（路径 + 版本）。 */
    fun savePendingApk(context: Context, path: String, versionCode: Int, versionName: String) {
        // All three values go into one edit, so they are committed together.
        prefs(context).edit()
            .putString(K_PENDING_APK, path)
            .putInt(K_PENDING_CODE, versionCode)
            .putString(K_PENDING_NAME, versionName)
            .apply()
    }

    /** 待安装 APK 三元组；文件已不存在则返回 null（同时清掉脏引用）。 */
    fun pendingApk(context: Context): Triple<String, Int, String>? {
        val p = prefs(context)
        val path = p.getString(K_PENDING_APK, "") ?: ""
        val code = p.getInt(K_PENDING_CODE, 0)
        // A blank path or a version code of zero or below counts as nothing pending. The version
        // name may be empty.
        if (path.isBlank() || code <= 0) return null
        // A recorded file that has disappeared is forgotten, so later calls return null at once
        // without touching the file system.
        if (!File(path).exists()) {
            clearPendingApk(context)
            return null
        }
        return Triple(path, code, p.getString(K_PENDING_NAME, "") ?: "")
    }

    fun clearPendingApk(context: Context) {
        prefs(context).edit()
            .remove(K_PENDING_APK).remove(K_PENDING_CODE).remove(K_PENDING_NAME)
            .apply()
    }

    /** 界面脱敏：只提示长度，不显示明文。 */
    fun maskedToken(token: String): String {
        // The result is built only from the token's length, and none of its characters appear in
        // the output.
        if (token.isBlank()) return ""
        return "" + "".repeat(8) + "" + token.length + "，不显示明文）"
    }
}
