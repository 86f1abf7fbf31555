/*
 * Talks to a host over HTTP, reading a fresh PetConfig for each request so binding changes take
 * effect at once. Most endpoints go through get or post into call, which builds the connection
 * with open, reads the body for any status, records the outcome in NetLog and returns a Result
 * instead of throwing. Downloads go through save, which streams the body into a file, reports
 * percentage progress and throws on failure. downloadTo turns that failure into -1 and a deleted
 * file, while downloadTts lets it propagate.
 */
package com.tellalor.pet

import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * A body that is empty, HTML or a JSON array rather than an object yields null instead of an
 * exception.
 */
private fun String.toJsonOrNull(): JSONObject? = try { JSONObject(this) } catch (_: Exception) { null }

/**
 * 宿主接口客户端：每次请求现读配置，走 apiBase、带 Cookie、JSON 请求体；每次请求记进 [NetLog]。
 * 配置未就绪时不发请求，直接给失败结果。
 */
class PetClient(private val config: () -> PetConfig) {

    /** 一次请求的结果：ok = HTTP 2xx；json = 响应体解析成的对象（不是 JSON 则为 null）。 */
    class Result(val ok: Boolean, val code: Int, val json: JSONObject?, private val body: String = "") {
        /** 给人看的错误：响应里的 error / message，没有就取响应体开头。 */
        fun error(): String =
            json?.optString("error").orEmpty().ifBlank { json?.optString("message").orEmpty() }.ifBlank { body.take(200) }
    }

    fun state() = get("state")
    fun workspaces() = get("workspaces")
    fun switchWorkspace(id: String) = post("workspaces/switch", JSONObject().put("id", id))
    fun projects() = get("projects")

    fun sessions(projectId: String, limit: Int, before: Long = 0) =
        get("sessions", page(mapOf("projectId" to projectId), limit, before))

    fun session(id: String, limit: Int, before: Long = 0) =
        get("session", page(mapOf("id" to id), limit, before))

    fun dispatch(text: String, sessionId: String) =
        post("dispatch", JSONObject().put("text", text).put("sessionId", sessionId))

    /** 长轮询：宿主最多等 [waitMs] 才回。 */
    fun poll(sessionId: String, since: Int, waitMs: Int) =
        call("GET", "poll" + query(mapOf("sessionId" to sessionId, "since" to "$since", "waitMs" to "$waitMs")),
            null, TIMEOUT_MS + waitMs)

    fun newSession(bind: Boolean) = post("session/new", JSONObject().put("bind", bind))
    fun bind(sessionId: String) = post("bind", JSONObject().put("sessionId", sessionId))
    fun render(text: String) = post("render", JSONObject().put("text", text))
    /**
     * Sends raw WAV bytes with the normal 20 s read timeout and an audio/wav content type instead
     * of JSON.
     */
    fun asr(wav: ByteArray) = call("POST", "asr", wav, TIMEOUT_MS, "audio/wav")
    fun update() = get("update")
    fun log(tag: String, msg: String) = post("log", JSONObject().put("tag", tag).put("msg", msg))

    fun get(path: String, params: Map<String, String> = emptyMap()) = call("GET", path + query(params), null)

    /** 合成一句语音，音频字节写进 [file]；失败抛异常。 */
    fun downloadTts(text: String, preset: String, file: File) {
        // Any failure propagates from save, unlike downloadTo, which converts it to -1.
        save("POST", "tts", JSONObject().put("text", text).put("preset", preset).toString().toByteArray(), file, null)
    }

    /** 下载 origin + [path]（或完整地址）到 [dest]；返回写入字节数，失败 ≤ 0。 */
    fun downloadTo(path: String, dest: File, onProgress: ((Int) -> Unit)?): Long =
        try { save("GET", path, null, dest, onProgress) } catch (_: Exception) { dest.delete(); -1L }

    /**
     * 打开一条请求并写出请求体；[path] 相对 apiBase，以 / 开头则相对宿主 origin，带 :// 则原样用。
     * 未就绪抛 [IllegalStateException]。
     */
    internal fun open(method: String, path: String, body: ByteArray?, timeoutMs: Int = TIMEOUT_MS,
                      type: String = "application/json"): HttpURLConnection {
        val c = config()
        // Throws before any connection is made; call checks the same flag first and returns a
        // failed Result, so this throw is reached from save and from direct callers.
        check(c.ready) { "未绑定宿主" }
        val url = when {
            path.contains("://") -> path
            path.startsWith("/") -> URL(c.baseUrl).let { "${it.protocol}://${it.authority}" } + path
            else -> c.apiBase + path
        }
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = CONNECT_MS
        conn.readTimeout = timeoutMs
        conn.setRequestProperty("Cookie", c.cookieHeader)
        // The body is written here, so the request is already sent by the time the caller reads
        // responseCode; GET passes null and sends no body.
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", type)
            conn.outputStream.use { it.write(body) }
        }
        return conn
    }

    private fun post(path: String, body: JSONObject) = call("POST", path, body.toString().toByteArray())

    private fun call(method: String, path: String, body: ByteArray?, timeoutMs: Int = TIMEOUT_MS,
                     type: String = "application/json"): Result {
        // NetLog gets the path without its query string, so poll entries do not include session
        // ids.
        val name = path.substringBefore('?')
        // When not bound, this returns code 0 with the message as body, so error() shows it;
        // nothing is logged.
        if (!config().ready) return Result(false, 0, null, "未绑定宿主")
        val t0 = System.currentTimeMillis()
        return try {
            val conn = open(method, path, body, timeoutMs, type)
            try {
                val code = conn.responseCode
                // A status of 400 or above reads errorStream, which may be null and then gives an
                // empty body; ok is true only for 2xx.
                val text = (if (code < 400) conn.inputStream else conn.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                NetLog.record(name, code, System.currentTimeMillis() - t0)
                Result(code in 200..299, code, text.toJsonOrNull(), text)
            } finally { conn.disconnect() }
        } catch (e: Exception) {
            // Any exception becomes code 0, with the exception class name as the NetLog note and
            // the exception message as the body.
            NetLog.record(name, 0, System.currentTimeMillis() - t0, e.javaClass.simpleName)
            Result(false, 0, null, e.message ?: e.javaClass.simpleName)
        }
    }

    /** 响应体落盘，返回字节数；非 2xx 或断流抛异常。 */
    private fun save(method: String, path: String, body: ByteArray?, dest: File, onProgress: ((Int) -> Unit)?): Long {
        val t0 = System.currentTimeMillis()
        // Stays 0 if open or responseCode throws, and that 0 is what the finally block logs.
        var code = 0
        try {
            val conn = open(method, path, body)
            try {
                code = conn.responseCode
                if (code !in 200..299) throw IOException("HTTP $code")
                val total = conn.contentLengthLong
                var n = 0L
                var pct = -1
                conn.inputStream.use { ins ->
                    dest.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val k = ins.read(buf)
                            if (k < 0) break
                            out.write(buf, 0, k)
                            n += k
                            // Progress fires only when the whole percentage changes; for example,
                            // 650 of 1000 bytes gives 65. With an unknown length, total is -1, so
                            // p stays -1, equal to the starting pct, and onProgress is never
                            // called.
                            val p = if (total > 0) (n * 100 / total).toInt() else -1
                            if (p != pct && onProgress != null) { pct = p; onProgress(p) }
                        }
                    }
                }
                // If a known length was not fully received, this throws, so downloadTo deletes the
                // partial file.
                if (total > 0 && n != total) throw IOException("下载不完整 $n/$total")
                return n
            } finally { conn.disconnect() }
        } finally {
            NetLog.record(path.substringBefore('?'), code, System.currentTimeMillis() - t0)
        }
    }

    /**
     * before is sent only when positive; for example, id s1, limit 20 and before 0 give
     * id=s1&limit=20.
     */
    private fun page(base: Map<String, String>, limit: Int, before: Long) =
        base + ("limit" to "$limit") + (if (before > 0) mapOf("before" to "$before") else emptyMap())

    /**
     * Keys and values are form-encoded as UTF-8, so spaces become +; an empty map adds nothing,
     * not even a ?.
     */
    private fun query(params: Map<String, String>): String =
        if (params.isEmpty()) "" else params.entries.joinToString("&", "?") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }

    companion object {
        private const val CONNECT_MS = 8000
        /**
         * poll adds waitMs to this read timeout, so the long poll can wait its full time before
         * the socket gives up.
         */
        private const val TIMEOUT_MS = 20000
    }
}
