package com.tellalor.pet

/**
 * 语音识别结果过滤：判断识别出的话是否是小鲸自己说话的回声，或口播/口号类噪声。纯函数，便于单测。
 */
object SpeechNoise {

    /** 标准化：小写、只留字母数字，并剥掉 CJK 符号与标点区（U+3000–U+303F）的字符。 */
    fun normalize(text: String): String {
        val lower = text.lowercase()
        val sb = StringBuilder()
        for (ch in lower) if (ch.isLetterOrDigit() && ch !in '\u3000'..'\u303f') sb.append(ch)
        return sb.toString()
    }

    /** 用户话是否在回放小鲸刚说过的话：两者互相包含，或按字符计的重合率 ≥0.75 即判回声；
     * 两边都至少 4 字才判。 */
    fun echoes(text: String, recentSpoken: List<String>): Boolean {
        val n = normalize(text)
        // Under 4 normalized characters a fragment cannot count as an echo, since short words
        // would match too easily.
        if (n.length < 4) return false
        return recentSpoken.any { b ->
            b.length >= 4 && (n.contains(b) || b.contains(n) ||
                (n.toList().let { chars ->
                    val pool = b.toMutableList()
                    var hit = 0
                    // Overlap is counted as a multiset. Each character of b can match only once,
                    // so repeated characters in n are not over-counted. For example, "abcd"
                    // against "abce" gives 3/4 = 0.75, which counts as an echo.
                    for (c in chars) { val idx = pool.indexOf(c); if (idx >= 0) { hit++; pool.removeAt(idx) } }
                    hit.toFloat() / chars.size >= 0.75f
                }))
        }
    }

    /** 是否像口播/口号串：去空白后不足 2 字、含已知口号短语，或某个 2..4 字的子串出现 ≥4 次，即判口号。 */
    fun jingle(text: String): Boolean {
        val squashed = buildString { for (ch in text) if (!ch.isWhitespace()) append(ch) }
        // Input with fewer than 2 non-space characters is treated as noise.
        if (squashed.length < 2) return true
        // 已知口号短语直接判。
        if (JINGLE.any { squashed.contains(it) }) return true
        val n = normalize(squashed)
        for (L in 2..4) {
            // Occurrences may overlap, so a substring of length L can reach 4 occurrences once the
            // text has L+3 characters. For example, "哈哈哈哈哈" has 5 characters, and "哈哈" appears
            // at 4 overlapping offsets.
            if (n.length < L + 3) continue
            val counts = HashMap<String, Int>()
            for (i in 0..(n.length - L)) {
                val sub = n.substring(i, i + L)
                val c = (counts[sub] ?: 0) + 1
                counts[sub] = c
                if (c >= 4) return true
            }
        }
        return false
    }

    /** 一并判：该串话是否应当**不发**（空白、回声或口号串）。 */
    fun reject(text: String, recentSpoken: List<String>): Boolean =
        text.isBlank() || echoes(text, recentSpoken) || jingle(text)

    /** 已知口号短语，命中即判口号。 */
    private val JINGLE = listOf(
        "请点赞", "点赞订阅", "订阅转发", "请订阅", "字幕由", "谢谢观看", "谢谢大家观看",
        "明镜与点点",
    )
}
