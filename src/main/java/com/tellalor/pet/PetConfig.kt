/*
 * Holds the pet's connection and appearance settings as an immutable value, and derives the login
 * cookie and REST base from the base URL and token. The companion lists the allowed sprite sizes,
 * voice presets, outfits and display modes, and its clean functions map any value outside those
 * lists back to a default. parsePairPayload turns scanned or pasted text into a (base, token)
 * pair. It tries JSON first, then a pairing link through PetSettings, then a bare token joined
 * with the currently configured base.
 */
package com.tellalor.pet

import org.json.JSONObject

/**
 * 不可变的配置快照。
 */
data class PetConfig(
    val baseUrl: String = "",
    val token: String = "",
    val preset: String = "whale",
    val wakeEnabled: Boolean = false,
    val autoStart: Boolean = false,
    val bubble: Boolean = true,
    val wakeName: String = DEFAULT_WAKE_NAME,
    val spriteSize: Int = DEFAULT_SPRITE,
    val outfit: String = "",              // "" / sailor / maid / ...
    val displayMode: String = DEFAULT_DISPLAY_MODE,  // home = 只在桌面显示；always = 一直显示
) {
    /**
     * Both values must hold non-whitespace text; a blank token alone makes the config not ready,
     * even with a base URL set.
     */
    val ready: Boolean get() = baseUrl.isNotBlank() && token.isNotBlank()

    /** Cookie 名取 token 前 8 位。 */
    val cookieName: String get() = "pkv_" + token.take(8)
    /**
     * Built from the full token, e.g. token "abcdefghij" gives "pkv_abcdefgh=abcdefghij".
     */
    val cookieHeader: String get() = "$cookieName=$token"

    /** REST 基址：baseUrl + /api/。 */
    val apiBase: String get() = baseUrl.trimEnd('/') + "/api/"

    companion object {
        const val DEFAULT_WAKE_NAME = "大肥鱼"
        const val DEFAULT_SPRITE = 168
        const val DEFAULT_DISPLAY_MODE = "always"

        /**
         * Each entry pairs a size in dp with its display label; cleanSpriteSize accepts only these
         * first values.
         */
        val SPRITE_SIZES = listOf(
            120 to "小 · 120dp",
            168 to "中 · 168dp",
            200 to "大 · 200dp",
        )

        /** 声音预设：id 到显示名。 */
        val PRESETS = listOf(
            "whale" to "大肥鱼 · 清亮少女",
            "genki" to "元气 · 快而高",
            "gentle" to "温柔 · 慢而低",
            "cool" to "清冷 · 更慢更低",
        )

        /** 形象（装扮）："" = 鲸鱼娘（默认）。 */
        val OUTFITS = listOf(
            "" to "鲸鱼娘",
            "sailor" to "水手裙",
            "maid" to "女仆装",
            "casual" to "鲸鱼卫衣",
            "winter" to "冬日斗篷",
            "princess" to "深海公主",
            "researcher" to "深海研究员",
            "witch" to "星潮小魔女",
            "pajamas" to "泡泡睡衣",
        )

        /** 非合法档位回落默认。 */
        fun cleanSpriteSize(raw: Int): Int =
            if (SPRITE_SIZES.any { it.first == raw }) raw else DEFAULT_SPRITE

        /** 形象清洗：落在枚举内保留，否则回落默认（""）。 */
        fun cleanOutfit(raw: String?): String =
            if (OUTFITS.any { it.first == raw }) raw ?: "" else ""

        /** 展示模式：home=只在桌面显示；always=一直显示。 */
        val DISPLAY_MODES = listOf(
            "home" to "只在桌面显示",
            "always" to "一直显示",
        )

        /** 展示模式清洗：非法值回落 always。 */
        fun cleanDisplayMode(raw: String?): String =
            if (DISPLAY_MODES.any { it.first == raw }) raw ?: DEFAULT_DISPLAY_MODE else DEFAULT_DISPLAY_MODE

        /** 合法清洗：2-4 字、去空白，否则回落「大肥鱼」。 */
        fun cleanWakeName(raw: String): String {
            // Removes every whitespace character, including inner ones, before the length check,
            // so " ab c " becomes "abc" and is kept, while "a" or a five-character name falls back
            // to the default.
            val c = Regex("\\s").replace(raw, "").trim()
            return if (c.length in 2..4) c else DEFAULT_WAKE_NAME
        }

        // 裸 token 允许的字符集。
        private val TOKEN_RE = Regex("^[A-Za-z0-9._~+\\-/=]+$")

        /**
         * 从扫码/粘贴的一段文本里解析出 (baseUrl, token)，解析不了返回 null。
         * 接受三种形态：
         *   1. 完整配对链接 —— 委托 PetSettings.parsePairLink
         *   2. JSON {"host":"<origin>","token":"<tk>"}（token 可用 k 别名；host 可用 baseUrl/base/url/origin）
         *   3. 裸 token —— 沿用当前已配置的 base（currentBase），仅在其归一后非空时才返回 non-null
         */
        fun parsePairPayload(raw: String, currentBase: String = ""): Pair<String, String>? {
            val t = raw.trim()
            // The JSON check runs before the link parser, so any text starting with "{" is never
            // tried as a link.
            if (t.isEmpty()) return null
            // 2. JSON
            if (t.startsWith("{")) return parsePairJson(t)
            // 1. 完整配对链接
            PetSettings.parsePairLink(t)?.let { return it }
            // 3. 裸 token 回退
            if (!t.contains("://") && !t.contains('/') && !t.contains(' ') && t.length >= 8 &&
                TOKEN_RE.matches(t)
            ) {
                // A bare token is accepted only when it has no "://", slash or space, is at least
                // 8 characters and matches TOKEN_RE; it is then paired with the normalized current
                // base, and an empty base yields null.
                val base = PetSettings.normalizeBase(currentBase)
                if (base.isNotEmpty()) return Pair(base, t)
            }
            return null
        }

        private fun parsePairJson(raw: String): Pair<String, String>? {
            // Malformed JSON is reported as null rather than thrown.
            val o = try { JSONObject(raw) } catch (e: Exception) { return null }
            val tk = (o.optString("token").ifBlank { o.optString("k") }).trim()
            // Takes the first non-blank of host, baseUrl, base, url and origin, in that order.
            val host = o.optString("host").ifBlank { o.optString("baseUrl") }
                .ifBlank { o.optString("base") }.ifBlank { o.optString("url") }
                .ifBlank { o.optString("origin") }
            val base = PetSettings.normalizeBase(host)
            // Both a normalized base and a trimmed token are required; either one missing rejects
            // the payload.
            if (base.isEmpty() || tk.isEmpty()) return null
            return Pair(base, tk)
        }
    }
}
