/*
 * Turns one parsed JSON reply into a PetCommand with trimmed strings and fallback values, and
 * gives callers two action tests plus spoken, the line to say aloud. parse fills in missing fields
 * instead of failing.
 */
package com.tellalor.pet

import org.json.JSONArray
import org.json.JSONObject

/**
 * `/pet` 单条回复解析后的命令：告诉手机这一条该怎么演——是闲聊，
 * 还是歧义时要用户从候选里挑一个。
 *
 * @property action   `"chat"`（默认）/ `"switch-miss"` / `"dispatch-miss"` / …
 * @property say      要显示 / 念出口的话；歧义时为澄清问题。
 * @property title    标题。
 * @property content  内容（可为空串）。
 * @property sessionId 会话 id（可为空串）。
 * @property candidates 歧义时给出的候选名，供手机端让用户挑选；其它动作为空列表。
 * @property stopped  是否已停止。
 */
data class PetCommand(
    val action: String,
    val say: String,
    val title: String,
    val content: String,
    val sessionId: String,
    val candidates: List<String>,
    val stopped: Boolean,
) {
    /** 是否为闲聊（action 为空或为 "chat"）。 */
    val isChat: Boolean get() = action.isBlank() || action == "chat"
    /** 是否为需要用户挑候选的歧义命令。 */
    val isMiss: Boolean get() = action == "switch-miss" || action == "dispatch-miss"

    /**
     * 歧义命令该念给用户听的话：恰有两个候选时拼成「你说的《X》还是《Y》？」。
     * 非 miss 或候选不是两个时返回原 say。
     */
    fun spoken(): String =
        if (isMiss && candidates.size == 2) {
            "你说的《${candidates[0]}》还是《${candidates[1]}》？"
        } else say

    companion object {
        const val TAG = "PetCommand"

        /**
         * Returns null only for a null object; any other object parses, even one with no known
         * keys, into a chat command with empty fields.
         */
        fun parse(json: JSONObject?): PetCommand? {
            if (json == null) return null
            val candidates = mutableListOf<String>()
            // optString turns non-string items into text, and blank ones are dropped, so
            // candidates holds only non-empty trimmed names.
            json.optJSONArray("candidates")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val s = arr.optString(i, "").trim()
                    if (s.isNotEmpty()) candidates += s
                }
            }
            // A missing action becomes chat. A JSON null say becomes an empty string rather than
            // the text "null", which a plain optString would return.
            return PetCommand(
                action = json.optString("action", "chat").trim(),
                say = if (json.has("say") && !json.isNull("say")) json.optString("say", "").trim() else "",
                title = json.optString("title", "").trim(),
                content = json.optString("content", "").trim(),
                sessionId = json.optString("sessionId", "").trim(),
                candidates = candidates,
                stopped = json.optBoolean("stopped", false),
            )
        }
    }
}
