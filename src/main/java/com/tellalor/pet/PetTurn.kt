package com.tellalor.pet

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.SocketTimeoutException

/**
 * 一轮对话：POST pet {text, sessionId}，读 text/event-stream（一行一帧 `data: {json}`）。
 * 帧：status{text} / user{text} / assistant{text=到此为止的全文, final} / done{PetCommand 字段} / error{message}。
 * 回调都在主线程；每句说完整的话只经 onSentence 交出一次；[cancel] 之后不再回调。
 */
class PetTurn(
    private val client: PetClient,
    private val text: String,
    private val callback: Callback,
    private val sessionId: String = "",
) {
    interface Callback {
        fun onStatus(message: String)
        fun onUser(text: String)
        fun onAssistant(fullText: String, isFinal: Boolean)
        fun onSentence(sentence: String)
        fun onDone()
        fun onError(message: String)
    }

    private val main = Handler(Looper.getMainLooper())
    private val latency = TurnLatency()
    @Volatile private var cancelled = false
    @Volatile private var conn: HttpURLConnection? = null
    /** 回复全文里已切成句子交出去的长度。 */
    private var said = 0
    private var ended = false

    fun start() {
        Thread({ run() }, "pet-turn").apply { isDaemon = true }.start()
    }

    /** 断流并让之后的回调都不再发生。 */
    fun cancel() {
        cancelled = true
        val c = conn ?: return
        Thread { runCatching { c.disconnect() } }.start()
    }

    private fun run() {
        val t0 = System.currentTimeMillis()
        var code = 0
        var streaming = false
        try {
            val body = JSONObject().put("text", text).put("sessionId", sessionId).toString().toByteArray()
            val c = client.open("POST", "pet", body, readTimeoutMs)
            conn = c
            code = c.responseCode
            latency.markFirst("firstByte", "http=$code")
            if (code !in 200..299) {
                fail(if (code == 404) "会话不存在（HTTP 404）" else "宿主出错（HTTP $code）")
                return
            }
            streaming = true
            val reader = c.inputStream.bufferedReader(Charsets.UTF_8)
            while (!cancelled && !ended) {
                val line = reader.readLine() ?: break
                if (!line.startsWith("data:")) continue
                val frame = try { JSONObject(line.substring(5).trim()) } catch (_: Exception) { continue }
                latency.markFirst("firstData")
                handle(frame)
            }
            if (!ended) fail("回复断开了")
        } catch (e: SocketTimeoutException) {
            fail("等回复超时了")
        } catch (e: Exception) {
            // 流还没开始 = 根本没连上；开始之后再出错 = 中途断开。
            fail(if (streaming) "回复断开了" else "连不上电脑（${e.message ?: e.javaClass.simpleName}）")
        } finally {
            NetLog.record("pet", code, System.currentTimeMillis() - t0, if (cancelled) "cancel" else "")
            conn?.disconnect()
        }
    }

    private fun handle(f: JSONObject) {
        if (f.has("seq")) NetLog.seq(f.optInt("seq"))
        when (f.optString("type")) {
            "status" -> f.optString("text").let { post { callback.onStatus(it) } }
            "user" -> f.optString("text").let { post { callback.onUser(it) } }
            "assistant" -> {
                val full = f.optString("text")
                val final = f.optBoolean("final")
                post { callback.onAssistant(full, final) }
                speak(full, final)
            }
            "done" -> {
                val cmd = PetCommand.parse(f)
                if (cmd != null && cmd.isMiss) {
                    val say = cmd.spoken()
                    post { callback.onAssistant(say, true) }
                    if (say.isNotBlank()) post { callback.onSentence(say) }
                }
                latency.mark("done", cmd?.action.orEmpty())
                ended = true
                post { callback.onDone() }
            }
            "error" -> fail(f.optString("message").ifBlank { "宿主出错" })
        }
    }

    /** 把全文里新说完整的句子交出去；final 时连尾巴一起。 */
    private fun speak(full: String, final: Boolean) {
        if (said > full.length) said = full.length
        var i = said
        while (i < full.length) {
            if (full[i] in ENDS) {
                var j = i + 1
                while (j < full.length && (full[j] in ENDS || full[j] in CLOSERS)) j++
                // The run of marks may go on in the next chunk: wait for it.
                if (j == full.length && !final) break
                emit(full.substring(said, j))
                said = j
                i = j
            } else i++
        }
        if (final && said < full.length) { emit(full.substring(said)); said = full.length }
    }

    private fun emit(sentence: String) {
        val s = sentence.trim()
        if (s.isNotEmpty()) post { callback.onSentence(s) }
    }

    private fun fail(message: String) {
        if (ended) return
        ended = true
        latency.mark("error", message)
        post { callback.onError(message) }
    }

    private fun post(block: () -> Unit) {
        main.post { if (!cancelled) block() }
    }

    companion object {
        /** How long the stream may stay silent before the turn gives up as timed out. */
        @Volatile internal var readTimeoutMs = 60_000
        private val ENDS = "。！？!?；;…\n".toSet()
        private val CLOSERS = "”’」』）)\"'".toSet()
    }
}
