package com.tellalor.pet

/** Markdown → 纯文本：去掉标记符号，文字原样保留。 */
object MdPlain {
    private val FENCE = Regex("^\\s*(```|~~~).*$")
    private val HEADING = Regex("^\\s{0,3}#{1,6}\\s+")
    private val QUOTE = Regex("^\\s{0,3}>\\s?")
    private val BULLET = Regex("^(\\s*)[-*+]\\s+(\\[[ xX]]\\s+)?")
    private val RULE = Regex("^\\s*([-*_])(\\s*\\1){2,}\\s*$")
    private val TABLE_SEP = Regex("^\\s*\\|?\\s*:?-{3,}:?\\s*(\\|\\s*:?-{3,}:?\\s*)*\\|?\\s*$")
    private val INLINE = listOf(
        Regex("!\\[([^\\]]*)]\\([^)]*\\)") to "$1",
        Regex("\\[([^\\]]+)]\\([^)]*\\)") to "$1",
        Regex("`([^`]+)`") to "$1",
        Regex("(\\*\\*|__)(.+?)\\1") to "$2",
        Regex("(?<![\\w*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![\\w*])") to "$1",
        Regex("(?<![\\w_])_(?!\\s)(.+?)(?<!\\s)_(?![\\w_])") to "$1",
        Regex("~~(.+?)~~") to "$1",
    )

    fun of(markdown: String): String {
        val out = ArrayList<String>()
        var code = false
        for (raw in markdown.lines()) {
            if (FENCE.matches(raw)) { code = !code; continue }
            // 代码块里的字不动。
            if (code) { out += raw; continue }
            if (RULE.matches(raw) || TABLE_SEP.matches(raw)) continue
            var line = raw.replace(HEADING, "").replace(QUOTE, "").replace(BULLET, "$1• ")
            if (line.trimStart().startsWith("|")) line = line.trim().trim('|').split('|').joinToString("  ") { it.trim() }
            for ((re, to) in INLINE) line = line.replace(re, to)
            out += line
        }
        return out.joinToString("\n").trim()
    }
}
