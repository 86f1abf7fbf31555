/*
 * Keeps a capped chat log as one JSON array string in private SharedPreferences. append, all and
 * clear each take the same lock, so one append's read-modify-write cannot interleave with another
 * call. Each entry stores the role, the clipped text, a timestamp and the chat session from
 * PetSettings. all turns the stored array back into Items, and timeLabel formats their timestamps
 * for display.
 */
package com.tellalor.pet

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地聊天历史：以 JSON 数组存在 SharedPreferences 里，最多保留 MAX 条。
 * 单条 {r: "me"|"pet", t, ts, s}。
 */
object PetHistory {
    const val ROLE_ME = "me"
    const val ROLE_PET = "pet"
    // 最多保留的条数
    const val MAX = 200

    data class Item(val role: String, val text: String, val ts: Long, val sid: String = "") {
        val isMe get() = role == ROLE_ME
    }

    private const val FILE = "pet_history"
    private const val KEY = "items"
    private val lock = Any()

    /** 读改写在锁内串行，避免并发时丢消息。 */
    fun append(context: Context, role: String, text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        // Text longer than 2000 characters is cut to 1999 plus an ellipsis, giving exactly 2000.
        val clipped = if (t.length > 2000) t.take(1999) + "…" else t
        synchronized(lock) {
            val arr = readArray(context)
            // s：写入时的会话标识
            arr.put(JSONObject().put("r", role).put("t", clipped).put("ts", System.currentTimeMillis())
                .put("s", PetSettings.chatSession(context)))
            val out = JSONArray()
            // Copies only the newest MAX entries; with 201 stored, copying starts at index 1, so
            // the oldest entry drops.
            for (i in (arr.length() - MAX).coerceAtLeast(0) until arr.length()) out.put(arr.get(i))
            prefs(context).edit().putString(KEY, out.toString()).apply()
        }
    }

    /** 读出全部非空历史，sid 统一取当前会话。 */
    fun all(context: Context): List<Item> {
        // The stored "s" field is ignored here; every returned Item carries the session current at
        // read time.
        val sid = PetSettings.chatSession(context)
        return synchronized(lock) {
            val arr = readArray(context)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val t = o.optString("t")
                if (t.isBlank()) return@mapNotNull null
                // Missing role defaults to pet and missing timestamp to 0, which timeLabel renders
                // as empty.
                Item(o.optString("r", ROLE_PET), t, o.optLong("ts", 0L), sid)
            }
        }
    }

    fun clear(context: Context) {
        synchronized(lock) { prefs(context).edit().putString(KEY, "[]").apply() }
    }

    /** 气泡时间标签：今天只显示 HH:mm，其它走日期。ts<=0 返空。 */
    fun timeLabel(ts: Long): String {
        if (ts <= 0) return ""
        val now = Date()
        val d = Date(ts)
        // Compares calendar days in the device's default time zone, so a message from yesterday at
        // 23:59 shows its date.
        val sameDay = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(now) ==
            SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(d)
        val fmt = if (sameDay) "HH:mm" else "MM-dd HH:mm"
        return SimpleDateFormat(fmt, Locale.CHINA).format(d)
    }

    private fun readArray(context: Context): JSONArray {
        val s = prefs(context).getString(KEY, null) ?: return JSONArray()
        // Corrupt stored JSON reads as empty, and the next append then overwrites it with a fresh
        // array.
        return try { JSONArray(s) } catch (e: Exception) { JSONArray() }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
