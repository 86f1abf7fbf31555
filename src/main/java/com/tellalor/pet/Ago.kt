/*
 * Turns an epoch-millisecond timestamp into a relative Chinese label, and switches to month-day
 * after 30 days; a value of zero or less gives an empty string.
 */
package com.tellalor.pet

/** 时间戳 → "刚刚 / N 分钟前 / N 小时前 / N 天前 / M-D"。 */
object Ago {
    fun of(ms: Long): String {
        if (ms <= 0) return ""
        // A future timestamp makes d negative, which falls under 60000 and so gives "刚刚".
        val d = System.currentTimeMillis() - ms
        if (d < 60_000) return "刚刚"
        val m = d / 60_000
        if (m < 60) return "$m 分钟前"
        val h = m / 60
        if (h < 24) return "$h 小时前"
        val days = h / 24
        if (days < 30) return "$days 天前"
        val c = java.util.Calendar.getInstance().apply { timeInMillis = ms }
        return "${c.get(java.util.Calendar.MONTH) + 1}-${c.get(java.util.Calendar.DAY_OF_MONTH)}"
    }
}
