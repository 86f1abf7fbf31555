// Stand-in for the host (宿主) agent gateway on the user's computer, which can't be had here.
// A replacement doing the API's work for real: token cookie check, workspaces/projects, sessions and
// messages in memory with paging, dispatch/poll, bind/new session, switch, render (commonmark),
// TTS (Debian's espeak-ng), update info and download, log. The agent's replies come from
// AgentStandIn.kt and speech recognition from AsrStandIn.kt, both plain stand-ins.
package com.tellalor.pet.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class HostStandIn(val token: String = UUID.randomUUID().toString().replace("-", "")) {

    data class Workspace(val id: String, val title: String, val path: String)
    class Msg(val seq: Long, val role: String, val text: String, val tool: JSONObject? = null)
    class Session(val id: String, val workspaceId: String, var title: String, var updatedAt: Long) {
        val messages = ArrayList<Msg>()
        var running = false
    }

    private val lock = Object()
    private var seq = 0L
    private var clock = 0L
    val workspaces = mutableListOf(
        Workspace("ws-app", "鲸灵 App", "/home/me/pet-app"),
        Workspace("ws-host", "鲸灵 宿主", "/home/me/pet-host"),
        Workspace("ws-notes", "读书笔记", ""),
    )
    @Volatile var pinnedId = "ws-app"
    @Volatile var boundSession = ""
    val sessions = ArrayList<Session>()
    val logs = ArrayList<Pair<String, String>>()
    /** What the pet stream was asked, in order. */
    val asked = ArrayList<String>()
    /** At 0 or more, the pet stream stops once that many reply characters are out, until set back to -1. */
    @Volatile var holdAt = -1

    private var apk: File? = null
    private var apkCode = 0
    private var apkName = ""

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/pet-voice/"
    /** The pairing link the host shows as its QR code. */
    val pairLink: String get() = "${baseUrl}?k=$token"

    fun start(): HostStandIn {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "host-stand-in").apply { isDaemon = true } }
        server.createContext("/pet-voice/") { ex ->
            try { route(ex) } catch (e: Exception) {
                runCatching { send(ex, 500, JSONObject().put("error", e.toString())) }
            } finally { ex.close() }
        }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.let { it.shutdownNow(); it.awaitTermination(2, TimeUnit.SECONDS) }
    }

    /** Offers [file] as the newer app version that `update` reports and `download` serves. */
    fun offerUpdate(file: File, versionCode: Int, versionName: String) {
        apk = file; apkCode = versionCode; apkName = versionName
    }

    fun newSession(workspaceId: String = pinnedId, title: String = "新对话"): Session = synchronized(lock) {
        Session("s-" + UUID.randomUUID().toString().take(8), workspaceId, title, tick()).also { sessions += it }
    }

    fun addMessage(s: Session, role: String, text: String, tool: JSONObject? = null): Msg = synchronized(lock) {
        val m = Msg(++seq, role, text, tool)
        s.messages += m
        s.updatedAt = tick()
        lock.notifyAll()
        m
    }

    /** Now in ms, strictly increasing. */
    private fun tick(): Long { clock = maxOf(clock + 1, System.currentTimeMillis()); return clock }

    fun session(id: String): Session? = synchronized(lock) { sessions.firstOrNull { it.id == id } }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/pet-voice/")
        if (!ex.requestHeaders.getFirst("Cookie").orEmpty().split(';').any { it.trim() == "pkv_${token.take(8)}=$token" }) {
            send(ex, 401, JSONObject().put("error", "bad token")); return
        }
        val q = query(ex)
        val body = ex.requestBody.readBytes()
        val json = if (ex.requestHeaders.getFirst("Content-Type") == "application/json") JSONObject(String(body)) else JSONObject()
        if (path.startsWith("download/")) {
            val f = apk?.takeIf { it.name == path.removePrefix("download/") } ?: return send(ex, 404, JSONObject())
            ex.sendResponseHeaders(200, f.length())
            ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
            return
        }
        when (path.removePrefix("api/")) {
            "state" -> send(ex, 200, JSONObject().put("ok", true)
                .put("presets", JSONArray(Speech.PRESETS.keys))
                .put("projects", projects()).put("dispatchTarget", ""))
            "workspaces" -> send(ex, 200, workspacesJson())
            "workspaces/switch" -> {
                val ws = workspaces.firstOrNull { it.id == json.optString("id") }
                    ?: return send(ex, 404, JSONObject().put("error", "no such workspace"))
                pinnedId = ws.id
                send(ex, 200, JSONObject().put("ok", true))
            }
            "projects" -> send(ex, 200, JSONObject().put("projects", projects()))
            "sessions" -> send(ex, 200, sessionsPage(q["projectId"] ?: q["workspaceId"] ?: "",
                q["limit"]?.toInt() ?: 20, q["before"]?.toLong() ?: 0))
            "session" -> {
                val s = session(q["id"] ?: "") ?: return send(ex, 404, JSONObject().put("error", "no such session"))
                send(ex, 200, messagesPage(s, q["limit"]?.toInt() ?: 20, q["before"]?.toLong() ?: 0))
            }
            "session/new" -> {
                val s = newSession()
                if (json.optBoolean("bind")) boundSession = s.id
                send(ex, 200, JSONObject().put("ok", true).put("sessionId", s.id))
            }
            "bind" -> {
                val s = session(json.optString("sessionId")) ?: return send(ex, 404, JSONObject().put("error", "no such session"))
                boundSession = s.id
                send(ex, 200, JSONObject().put("ok", true))
            }
            "dispatch" -> {
                val s = session(json.optString("sessionId")) ?: return send(ex, 404, JSONObject().put("error", "no such session"))
                dispatch(s, json.optString("text"))
                send(ex, 200, JSONObject().put("ok", true))
            }
            "poll" -> {
                val s = session(q["sessionId"] ?: "") ?: return send(ex, 404, JSONObject().put("error", "no such session"))
                send(ex, 200, poll(s, q["since"]?.toLong() ?: 0, q["waitMs"]?.toLong() ?: 0))
            }
            "render" -> send(ex, 200, JSONObject().put("ok", true).put("html", render(json.optString("text"))))
            "asr" -> send(ex, 200, JSONObject().put("ok", true).put("text", AsrStandIn.transcribe(body)))
            "tts" -> {
                val audio = Speech.synthesize(json.optString("text"), json.optString("preset"))
                ex.responseHeaders.set("Content-Type", "audio/wav")
                ex.sendResponseHeaders(200, audio.size.toLong())
                ex.responseBody.use { it.write(audio) }
            }
            "update" -> send(ex, 200, updateJson())
            "log" -> {
                synchronized(lock) { logs += json.optString("tag") to json.optString("msg") }
                send(ex, 200, JSONObject().put("ok", true))
            }
            "pet" -> pet(ex, json.optString("text"), json.optString("sessionId"))
            else -> send(ex, 404, JSONObject().put("error", "no such call: $path"))
        }
    }

    private fun projects() = JSONArray(workspaces.map { JSONObject().put("id", it.id).put("title", it.title).put("path", it.path) })

    private fun workspacesJson(): JSONObject {
        val pinned = workspaces.firstOrNull { it.id == pinnedId }
        return JSONObject()
            .put("workspaces", JSONArray(workspaces.map {
                JSONObject().put("id", it.id).put("title", it.title).put("path", it.path).put("pinned", it.id == pinnedId)
            }))
            .put("pinned", pinned?.let { JSONObject().put("id", it.id).put("title", it.title) } ?: JSONObject.NULL)
    }

    /** Newest first; before = an updatedAt cursor, inclusive, so each page repeats the last row of the one before. */
    private fun sessionsPage(workspaceId: String, limit: Int, before: Long): JSONObject = synchronized(lock) {
        val all = sessions.filter { workspaceId.isEmpty() || it.workspaceId == workspaceId }
            .filter { before <= 0 || it.updatedAt <= before }.sortedByDescending { it.updatedAt }
        val page = all.take(limit)
        JSONObject()
            .put("sessions", JSONArray(page.map {
                JSONObject().put("id", it.id).put("title", it.title).put("updatedAt", it.updatedAt).put("running", it.running)
            }))
            .put("hasMore", all.size > page.size)
            .put("nextBefore", page.lastOrNull()?.updatedAt ?: 0)
    }

    /** The newest [limit] messages older than the seq cursor [before], oldest first. */
    private fun messagesPage(s: Session, limit: Int, before: Long): JSONObject = synchronized(lock) {
        val older = s.messages.filter { before <= 0 || it.seq < before }
        val page = older.takeLast(limit)
        JSONObject().put("messages", messagesJson(page))
            .put("hasMore", older.size > page.size)
            .put("nextBefore", page.firstOrNull()?.seq ?: 0)
    }

    private fun messagesJson(list: List<Msg>) = JSONArray(list.map {
        JSONObject().put("seq", it.seq).put("role", it.role).put("text", it.text).apply { it.tool?.let { t -> put("tool", t) } }
    })

    /** The user's line lands at once; the agent answers a moment later, as the real one does. */
    private fun dispatch(s: Session, text: String) {
        addMessage(s, "user", text)
        s.running = true
        Thread {
            Thread.sleep(300)
            addMessage(s, "tool", "", JSONObject().put("name", "read").put("args", AgentStandIn.toolArgs(text)))
            addMessage(s, "assistant", AgentStandIn.reply(text))
            s.running = false
        }.apply { isDaemon = true }.start()
    }

    private fun poll(s: Session, since: Long, waitMs: Long): JSONObject = synchronized(lock) {
        // addMessage wakes this wait as soon as something newer lands.
        if (s.messages.none { it.seq > since }) lock.wait(waitMs.coerceAtLeast(1))
        JSONObject().put("messages", messagesJson(s.messages.filter { it.seq > since }))
    }

    private fun render(text: String): String =
        HtmlRenderer.builder().escapeHtml(true).sanitizeUrls(true).build()
            .render(Parser.builder().build().parse(text))

    private fun updateJson(): JSONObject {
        val f = apk ?: return JSONObject().put("ok", true).put("versionCode", 0)
        val sha = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
        return JSONObject().put("ok", true).put("versionCode", apkCode).put("versionName", apkName)
            .put("file", f.name).put("sha256", sha).put("size", f.length()).put("notes", "")
    }

    /** POST pet: the agent's answer streamed as `data: {json}` frames, one a line. */
    private fun pet(ex: HttpExchange, text: String, sessionId: String) {
        val s = if (sessionId.isNotEmpty()) session(sessionId) ?: return send(ex, 404, JSONObject().put("error", "no such session"))
            else session(boundSession) ?: newSession().also { boundSession = it.id }
        synchronized(lock) { asked += text }
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        var frameSeq = 0
        fun frame(o: JSONObject) {
            out.write("data: ${o.put("seq", ++frameSeq)}\n\n".toByteArray())
            out.flush()
        }
        frame(JSONObject().put("type", "status").put("text", "在想"))
        addMessage(s, "user", text)
        frame(JSONObject().put("type", "user").put("text", text))
        val answer = AgentStandIn.answer(text, workspaces)
        if (answer.switchTo != null) pinnedId = answer.switchTo.id
        var shown = 0
        // A miss is said by the phone from its candidates, so only its done frame goes out.
        if (answer.candidates.isNotEmpty()) shown = answer.say.length
        while (shown < answer.say.length) {
            while (holdAt in 0..shown) Thread.sleep(20)
            shown = minOf(answer.say.length, shown + 6)
            frame(JSONObject().put("type", "assistant").put("text", answer.say.substring(0, shown))
                .put("final", shown == answer.say.length))
        }
        addMessage(s, "assistant", answer.say)
        frame(JSONObject().put("type", "done").put("action", answer.action).put("say", answer.say)
            .put("sessionId", s.id).put("candidates", JSONArray(answer.candidates)))
        out.close()
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
}

/** Text to speech through Debian's espeak-ng; a preset picks speed and pitch. */
object Speech {
    val PRESETS = linkedMapOf("whale" to (170 to 70), "genki" to (200 to 85), "gentle" to (140 to 40), "cool" to (125 to 25))

    fun synthesize(text: String, preset: String): ByteArray {
        val (speed, pitch) = PRESETS[preset] ?: PRESETS.getValue("whale")
        val p = ProcessBuilder("espeak-ng", "-v", "cmn", "-s", "$speed", "-p", "$pitch", "--stdout", text).start()
        val wav = p.inputStream.readBytes()
        check(p.waitFor() == 0 && wav.size > 44) { "espeak-ng failed" }
        return wav
    }
}
