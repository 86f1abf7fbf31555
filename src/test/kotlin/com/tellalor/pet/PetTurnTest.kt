package com.tellalor.pet

import com.tellalor.pet.stub.AgentStandIn
import com.tellalor.pet.stub.HostStandIn
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PetTurnTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own started host, and
     * stop() shuts it down afterwards.
     */
    private val host = HostStandIn().start()
    private val config = PetConfig(host.baseUrl, host.token)

    @After fun stop() = host.stop()

    /** Records every callback as "kind:value", in order. */
    private class Recorder : PetTurn.Callback {
        val events = ArrayList<String>()
        override fun onStatus(message: String) { events += "status:$message" }
        override fun onUser(text: String) { events += "user:$text" }
        override fun onAssistant(fullText: String, isFinal: Boolean) { events += "assistant:$fullText:$isFinal" }
        override fun onSentence(sentence: String) { events += "sentence:$sentence" }
        override fun onDone() { events += "done" }
        override fun onError(message: String) { events += "error:$message" }
        // Strips only the first "kind:" prefix, so "assistant:abc:true" gives "abc:true", with the
        // final flag still attached.
        fun of(kind: String) = events.filter { it.startsWith("$kind:") }.map { it.substringAfter(':') }
        // True after done or any error, which are the two ways a turn ends.
        val ended get() = events.any { it == "done" || it.startsWith("error:") }
    }

    private fun turn(text: String, cfg: PetConfig = config, sessionId: String = ""): Recorder {
        val r = Recorder()
        PetTurn(PetClient { cfg }, text, r, sessionId).start()
        until("the turn's end") { r.ended }
        return r
    }

    @Test
    fun streamsTheReplyAndEmitsEachFinishedSentenceOnce() {
        val r = turn("哇！！真的？")
        assertEquals(listOf("哇！！真的？"), r.of("user"))
        // The last assistant event carries the whole reply with isFinal true.
        assertEquals("${AgentStandIn.reply("哇！！真的？")}:true", r.of("assistant").last())
        // More than two assistant events shows the reply arrived in pieces; the host sends six
        // characters a frame.
        assertTrue(r.of("assistant").size > 2)
        // Repeated terminators stay in one sentence ("哇！！"), and a closing quote and 。 stay with
        // the sentence they close.
        assertEquals(listOf("你说的是「哇！！", "真的？」。", "我记下了，需要时再叫我！"), r.of("sentence"))
        assertEquals("done", r.events.last())
        assertTrue(NetLog.getLastSeq() > 0)
    }

    @Test
    fun aSwitchMissIsShownAndSpokenAsItsQuestion() {
        val r = turn("切到鲸灵")
        val question = "你说的《鲸灵 App》还是《鲸灵 宿主》？"
        // Both titles contain 鲸灵, so the host answers switch-miss with two candidates and sends no
        // assistant frames. The question shown differs from the host's say text, so the turn
        // composes it from the candidates.
        assertEquals(listOf("$question:true"), r.of("assistant"))
        assertEquals(listOf(question), r.of("sentence"))
        assertEquals("done", r.events.last())
    }

    @Test
    fun errorsAreWordedForTheirCause() {
        // No session "gone" gives the host's 404; a wrong token fails its cookie check with 401.
        assertTrue(turn("在吗", sessionId = "gone").of("error").single().contains("404"))
        assertTrue(turn("在吗", PetConfig(host.baseUrl, "wrong-token")).of("error").single().contains("401"))

        // A host that sends one frame and hangs up mid-stream; then one that goes silent.
        ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { raw ->
            val cfg = PetConfig("http://127.0.0.1:${raw.localPort}/pet-voice/", "token123")
            fun serve(hangUp: Boolean) = thread {
                raw.accept().use { s ->
                    s.getInputStream().read(ByteArray(4096))
                    // There is no Content-Length, so the stream ends only when the socket closes.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n\r\n" +
                        "data: {\"type\":\"status\",\"text\":\"在想\"}\n\n").toByteArray())
                    s.getOutputStream().flush()
                    // Keeps the socket open but silent for 3 s, far longer than the 500 ms read
                    // timeout set below.
                    if (!hangUp) Thread.sleep(3000)
                }
            }
            serve(hangUp = true)
            assertTrue(turn("在吗", cfg).of("error").single().contains("断开"))
            // This setting is shared by every turn, so the finally block restores 60 s for later
            // tests.
            PetTurn.readTimeoutMs = 500
            try {
                serve(hangUp = false)
                assertTrue(turn("在吗", cfg).of("error").single().contains("超时"))
            } finally { PetTurn.readTimeoutMs = 60_000 }
        }

        // With the host stopped, the connection is refused, which gives the same wording as an
        // unpaired client.
        host.stop()
        assertTrue(turn("在吗").of("error").single().contains("连不上"))
    }

    @Test
    fun cancelSilencesTheCallbacks() {
        // At 0 the host stalls before sending any reply characters, so the turn is caught
        // mid-stream, right after its user frame.
        host.holdAt = 0
        val r = Recorder()
        val t = PetTurn(PetClient { config }, "你好", r, "")
        t.start()
        until("the user frame") { r.of("user").isNotEmpty() }
        t.cancel()
        // Snapshot taken after cancel; releasing the hold lets the host finish, and about 400 ms
        // of looper idling must add no events.
        val seen = r.events.size
        host.holdAt = -1
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(seen, r.events.size)
        assertFalse(r.ended)
    }

    @Test
    fun anUnpairedClientSendsNothing() {
        val r = PetClient { PetConfig() }.state()
        assertFalse(r.ok)
        // Code 0: no HTTP status exists because nothing was sent.
        assertEquals(0, r.code)
        assertTrue(turn("在吗", PetConfig()).of("error").single().contains("连不上"))
    }
}
