/*
 * Runs the chat history screen under Robolectric against a local host server that each test
 * instance starts. Each test pairs the app with that server and builds a fresh activity. Tests
 * type into the input, press the mic, click rows and picker entries, then poll with until for
 * asynchronous results. They check the rows shown, the saved history as "role:text" strings, the
 * services started, and the audio sources the media player was asked about. The order in open()
 * matters: app state is cleared, then paired, then the player hook is installed, and only then is
 * the activity built. stop() shuts the server and resets the microphone source.
 */
package com.tellalor.pet

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.media.AudioRecord
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.tellalor.pet.stub.AgentStandIn
import com.tellalor.pet.stub.HostStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.security.MessageDigest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Started when the test instance is constructed, so it runs before open() and is shut in
     * stop().
     */
    private val host = HostStandIn().start()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<HistoryActivity>
    /**
     * A getter, so each use reads the controller's current activity; after pause().resume() it is
     * still the same instance.
     */
    private val chat get() = controller.get()
    /**
     * Every DataSource the media player is asked about, in call order; the tests compare it with
     * the expected cache files.
     */
    private val played = ArrayList<DataSource>()

    /**
     * freshApp must run before pair so pairing is written onto cleared state, and the media hook
     * must exist before setup() so the activity's first playback is seen. MediaInfo(50, 0) gives
     * each source a 50 ms duration and no preparation delay, so sentences finish quickly.
     */
    @Before fun open() {
        freshApp()
        pair(app, host.baseUrl, host.token)
        ShadowMediaPlayer.setMediaInfoProvider { source -> played += source; ShadowMediaPlayer.MediaInfo(50, 0) }
        controller = Robolectric.buildActivity(HistoryActivity::class.java).setup()
    }

    @After fun stop() {
        host.stop()
        // Clears the failing microphone source set in holdToTalkHeardNothingOrMayNotListen so it
        // does not reach later tests.
        ShadowAudioRecord.clearSource()
    }

    private val list get() = chat.findViewById<ListView>(R.id.historyList)
    /**
     * Passing null as the convert view builds a new row on every call, so a view from an earlier
     * call is never reused by accident.
     */
    private fun row(pos: Int): View = list.adapter.getView(pos, null, list)
    private fun rowText(pos: Int) = row(pos).findViewById<TextView>(R.id.itemText).text.toString()
    private fun rows() = (0 until list.adapter.count).map { rowText(it) }
    private fun <T : View> view(id: Int) = chat.findViewById<T>(id)
    private fun type(text: String) {
        view<EditText>(R.id.chatInput).setText(text)
        view<View>(R.id.chatSend).performClick()
    }
    /**
     * Reads the saved history and flattens each entry to "role:text", e.g. "me:你好".
     */
    private fun history() = PetHistory.all(app).map { it.role + ":" + it.text }
    /**
     * Drains the activity's queue of started services; each call consumes what it reads, so a
     * second call only sees later intents.
     */
    private fun started() = generateSequence { shadowOf(chat).nextStartedService }.map { it.action }.toList()

    @Test
    fun typedLineStreamsTheReplyWhichIsSavedAndSpokenSentenceBySentence() {
        // With holdAt = 0 the host sends nothing, so the turn stays running and the run indicator
        // stays visible; -1 lets the reply stream in full.
        host.holdAt = 0
        type("你好")
        assertEquals(listOf("你好"), rows())
        assertEquals(View.VISIBLE, view<View>(R.id.chatRun).visibility)
        // A second line sent while a turn is still running is refused with a toast.
        type("再来")
        assertEquals("上一轮还没结束", ShadowToast.getTextOfLatestToast())
        host.holdAt = -1
        // The expected reply comes from the same agent function the host answers with.
        val reply = AgentStandIn.reply("你好")
        until("the saved reply") { history() == listOf("me:你好", "pet:$reply") }
        assertEquals(View.GONE, view<View>(R.id.chatRun).visibility)
        // The reply is spoken as two sentences, each cached as its own file named by cacheName.
        val sentences = listOf("你说的是「你好」。", "我记下了，需要时再叫我！")
        val files = sentences.map { File(app.cacheDir, "tts-cache/" + cacheName(it)) }
        until("both sentences played") { played.size == 2 }
        // Both sources were played, in sentence order, straight from the cache paths.
        assertEquals(files.map { DataSource.toDataSource(it.absolutePath) }, played)
        // Each cached file is larger than 512 bytes, so real audio was written.
        assertTrue(files.all { it.length() > 512 })
    }

    /**
     * SHA-1 of "text|whale" as lowercase hex (20 bytes give 40 chars), cut to the first 32 chars,
     * plus ".mp3".
     */
    private fun cacheName(text: String) = MessageDigest.getInstance("SHA-1").digest("$text|whale".toByteArray())
        .joinToString("") { "%02x".format(it) }.take(32) + ".mp3"

    @Test
    fun stopKeepsWhatArrived() {
        // holdAt = 6 pauses the stream after six characters; "你说的是「你" is exactly those six.
        host.holdAt = 6
        type("你好")
        // Two rows: the user's line and the partial reply.
        until("the first chunk") { list.adapter.count == 2 }
        view<View>(R.id.chatStop).performClick()
        // Stopping keeps the partial reply in history rather than dropping it.
        assertEquals(listOf("me:你好", "pet:你说的是「你"), history())
    }

    @Test
    fun noReplyIn45SecondsOffersARetryThatResends() {
        host.holdAt = 0
        type("在吗")
        // Waits until the host has received the question, so turnStart has been set before the
        // test overwrites it.
        until("the turn to start") { host.asked.size == 1 }
        // 46 s pass: the page's ticker measures from when the turn started.
        HistoryActivity::class.java.getDeclaredField("turnStart").apply { isAccessible = true }
            .setLong(chat, System.currentTimeMillis() - 46_000)
        // Idling 1 s lets the ticker run once, and it now sees 46 s elapsed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("没收到回复，重试", rowText(1))
        host.holdAt = -1
        // The retry row resends the same line, so the host records "在吗" twice.
        row(1).performClick()
        until("the resent reply") { history().size == 3 }
        assertEquals(listOf("在吗", "在吗"), host.asked)
    }

    @Test
    fun aConnectionErrorOffersToScanAgain() {
        // The reply is appended behind the activity's back, and pause().resume() reloads it.
        PetHistory.append(app, "pet", "**新**回复")
        controller.pause().resume()
        // Child 1 of the bubble is the WebView once the newest reply has been rendered.
        until("the rendered reply") { row(0).findViewById<FrameLayout>(R.id.itemBubble).getChildAt(1) is WebView }
        // With the server gone, the next send fails with a connection error.
        host.stop()
        type("在吗")
        // Three rows: the rendered reply, the user's line and the error row.
        until("the error row") { list.adapter.count == 3 }
        // Rows are recycled: the error row may get the rendered reply's view, a chat row the error's.
        val error = list.adapter.getView(2, row(0), list)
        assertEquals("连不上电脑，重新扫码", error.findViewById<TextView>(R.id.itemText).text.toString())
        assertEquals(View.VISIBLE, error.findViewById<TextView>(R.id.itemText).visibility)
        // Only the text child remains, so the WebView left from the recycled view was removed.
        assertEquals(1, error.findViewById<FrameLayout>(R.id.itemBubble).childCount)
        error.performClick()
        assertEquals(ScanActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        // The chat row built from the error row's view must not keep the error's click action, so
        // nothing is started.
        list.adapter.getView(1, error, list).performClick()
        assertEquals(null, shadowOf(chat).nextStartedActivity)
    }

    /**
     * Presses the mic, waits until the recording ends by itself (the status text leaves "听着" or
     * the run strip hides), then releases.
     */
    private fun hold() {
        val mic = view<View>(R.id.chatMic)
        mic.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        until("the recording to stop itself") { view<TextView>(R.id.chatRunText).text != "听着" || view<View>(R.id.chatRun).visibility != View.VISIBLE }
        mic.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    @Test
    fun holdToTalkSendsWhatWasHeard() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone source yields 800 ms of voice; the reply line reports it as "0.8 秒".
        mic(voicedMs = 800)
        hold()
        until("the spoken line") { history().size == 2 }
        assertEquals("me:我说了一句 0.8 秒的话", history()[0])
        // Wake listening is paused for the recording and resumed after it, in that order.
        assertEquals(listOf("com.tellalor.pet.action.WAKE_PAUSE", "com.tellalor.pet.action.WAKE_RESUME"), started())
    }

    @Test
    fun holdToTalkHeardNothingOrMayNotListen() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        mic(voicedMs = 0)
        hold()
        // Silence only gives a hint toast; nothing is saved.
        until("the hint") { ShadowToast.getTextOfLatestToast() == "没听清，再说一次" }
        assertEquals(emptyList<String>(), history())

        // A microphone that only answers with an error code ends the recording.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean) = AudioRecord.ERROR_DEAD_OBJECT
        })
        hold()
        // A second toast means the failed read also ended the recording with the hint.
        until("the hint again") { ShadowToast.shownToastCount() == 2 }
        assertEquals("没听清，再说一次", ShadowToast.getTextOfLatestToast())

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // Without the permission, pressing the mic asks for RECORD_AUDIO instead of recording.
        view<View>(R.id.chatMic).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(chat).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun newChatSavesTheNewSessionAndClearsHistory() {
        PetHistory.append(app, "me", "旧话")
        view<View>(R.id.historyNew).performClick()
        // Polls until a session id is stored; it must match the session the host bound, and the
        // old history is cleared.
        until("the new session") { PetSettings.chatSession(app).isNotEmpty() }
        assertEquals(host.boundSession, PetSettings.chatSession(app))
        assertEquals(emptyList<String>(), history())

        // With the server down, a new chat fails with a toast.
        host.stop()
        view<View>(R.id.historyNew).performClick()
        until("the failure") { ShadowToast.getTextOfLatestToast() == "新对话没开成" }
    }

    private val picker get() = view<ListView>(R.id.pickerList)
    private fun pickerRows() = (0 until picker.adapter.count).map {
        picker.adapter.getView(it, null, picker).findViewById<TextView>(R.id.itemText).text.toString()
    }
    private fun pick(text: String) {
        // Matches by prefix because session rows carry extra text after their title; indexOfFirst
        // returns -1 when nothing matches.
        val pos = pickerRows().indexOfFirst { it.startsWith(text) }
        picker.performItemClick(null, pos, pos.toLong())
    }

    @Test
    fun projectPickerSwitchesTheWorkspaceAndOpensANewSession() {
        view<View>(R.id.historyProject).performClick()
        // Four rows: three projects plus the entry for a new project.
        until("the projects") { pickerRows().size == 4 }
        assertEquals(listOf("鲸灵 App", "鲸灵 宿主", "读书笔记", "新建项目"), pickerRows())
        pick("新建项目")
        // The new-project entry only shows a toast, so the sheet stays open for the next pick.
        assertEquals("新建项目在电脑上做", ShadowToast.getTextOfLatestToast())
        pick("读书笔记")
        assertEquals(View.GONE, view<View>(R.id.pickerSheet).visibility)
        until("the new session") { PetSettings.chatSession(app).isNotEmpty() }
        // The host records the chosen workspace as pinned, and the new session belongs to it.
        assertEquals("ws-notes", host.pinnedId)
        assertEquals("ws-notes", host.session(PetSettings.chatSession(app))!!.workspaceId)
        assertEquals("读书笔记", view<TextView>(R.id.historyProject).text.toString())
    }

    @Test
    fun sessionPickerListsThePinnedProjectsSessionsNewestFirstAndBindsThePick() {
        // Sessions are created oldest first, so the list should show "新会话" before "旧会话".
        val older = host.newSession("ws-app", "旧会话")
        host.newSession("ws-notes", "别的项目")
        val newer = host.newSession("ws-app", "新会话")
        view<View>(R.id.historySessions).performClick()
        until("the sessions") { pickerRows().size == 3 }
        // Three rows: the new-conversation entry and the two sessions of the pinned project; the
        // other project's session is left out. substringBefore drops the text after three spaces.
        assertEquals(listOf("新建对话", "新会话", "旧会话"), pickerRows().map { it.substringBefore("   ") })
        assertEquals("鲸灵 App", view<TextView>(R.id.pickerTitle).text.toString())
        pick("旧会话")
        until("the bind") { host.boundSession == older.id }
        until("the chat session") { PetSettings.chatSession(app) == older.id }
        assertTrue(newer.id != older.id)

        view<View>(R.id.historySessions).performClick()
        until("the sessions again") { pickerRows().size == 3 }
        // Back leads from the session list to the project list, and a second back closes the
        // sheet.
        view<View>(R.id.pickerBack).performClick()
        assertEquals("项目", view<TextView>(R.id.pickerTitle).text.toString())
        until("the projects") { pickerRows().size == 4 }
        view<View>(R.id.pickerBack).performClick()
        assertEquals(View.GONE, view<View>(R.id.pickerSheet).visibility)
    }

    @Test
    fun newestReplyIsRenderedRichOthersAsPlainTextAndRowsCopy() {
        // Only the newest reply is rendered; older ones show as plain text with the markdown
        // stripped, e.g. "旧的 回复".
        PetHistory.append(app, "pet", "**旧**的 [回复](http://x)")
        PetHistory.append(app, "me", "问")
        PetHistory.append(app, "pet", "# 标题\n<b>新</b>回复")
        controller.pause().resume()
        val older = row(0)
        assertEquals("旧的 回复", older.findViewById<TextView>(R.id.itemText).text.toString())
        // A long press copies the raw stored text, markdown included.
        older.findViewById<TextView>(R.id.itemText).performLongClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("**旧**的 [回复](http://x)", clip.getItemAt(0).text.toString())
        // The first bind of the newest row starts its render; the poll then waits for the WebView.
        row(2)
        until("the rendered reply") { (row(2).findViewById<FrameLayout>(R.id.itemBubble).getChildAt(1) is WebView) }
        val web = row(2).findViewById<FrameLayout>(R.id.itemBubble).getChildAt(1) as WebView
        val html = shadowOf(web).lastLoadDataWithBaseURL.data
        // The heading is turned into HTML, while the HTML in the reply is escaped, not applied.
        assertTrue(html, html.contains("<h1>标题</h1>") && html.contains("&lt;b&gt;新&lt;/b&gt;回复"))
    }

    @Test
    fun aReplyTheHostCannotRenderStaysPlainAndIsNotAskedAgain() {
        host.stop()
        PetHistory.append(app, "pet", "**新**回复")
        // Counts net log lines that contain " render ", one for each render request.
        val renders = { NetLog.dump(app).lines().count { it.contains(" render ") } }
        val before = renders()
        controller.pause().resume()
        // Sixty rounds of 20 ms idle plus 20 ms sleep give background calls and main-looper
        // callbacks about 1.2 s to run.
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
        // Allowing 1 or 2 requests means repeated row binds did not keep asking the host after it
        // failed.
        assertTrue("render asked ${renders() - before} times", renders() - before in 1..2)
        // The unrendered reply stays as plain text with the markdown stripped.
        assertEquals("新回复", rowText(0))
    }

    @Test
    fun emojiPanelInsertsAtTheCursor() {
        val input = view<EditText>(R.id.chatInput)
        input.setText("你好呀")
        input.setSelection(2)
        view<View>(R.id.chatEmoji).performClick()
        // Lets the posted popup show before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val panel = shadowOf(app).latestPopupWindow.contentView as LinearLayout
        (panel.getChildAt(0) as GridLayout).getChildAt(0).performClick()
        assertEquals("你好😀呀", input.text.toString())
    }
}
