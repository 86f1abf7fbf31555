package com.tellalor.pet

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import com.tellalor.pet.stub.AgentStandIn
import com.tellalor.pet.stub.HostStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Projects → sessions → one session's messages. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val host = HostStandIn().start()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun paired() {
        // Clears cached prefs first; otherwise a previous test's settings could outlive this
        // pairing.
        freshApp()
        pair(app, host.baseUrl, host.token)
    }

    @After fun stop() = host.stop()

    /**
     * setup() takes the activity through create, start and resume, so its first load has been
     * started.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        (if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)).setup().get()

    /**
     * Once a header or footer is added, ListView wraps its adapter in a HeaderViewListAdapter.
     * Unwrapping it keeps the 加载更早 row out of counts and positions.
     */
    private fun ListView.rows(): ListAdapter = (adapter as? HeaderViewListAdapter)?.wrappedAdapter ?: adapter
    /**
     * Builds each row fresh with no convertView and reads the text of the view with the given id.
     */
    private fun ListView.texts(id: Int) = (0 until rows().count).map {
        rows().getView(it, null, this).findViewById<TextView>(id).text.toString()
    }
    private fun ListView.visible(pos: Int, id: Int) = rows().getView(pos, null, this).findViewById<View>(id).visibility

    @Test
    fun projectsListAndOpenTheirSessions() {
        val screen = open(ProjectsActivity::class.java)
        val list = screen.findViewById<ListView>(R.id.projectList)
        until("the projects") { list.rows().count == 3 }
        assertEquals(listOf("鲸灵 App", "鲸灵 宿主", "读书笔记"), list.texts(R.id.projectName))
        // 读书笔记, at position 2, has an empty path, so its path line is hidden.
        assertEquals(View.GONE, list.visible(2, R.id.projectPath))
        assertEquals("/home/me/pet-app", list.texts(R.id.projectPath)[0])
        assertEquals(View.GONE, screen.findViewById<View>(R.id.projectEmpty).visibility)
        // Position 1 is 鲸灵 宿主, whose id is ws-host.
        list.performItemClick(null, 1, 1)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(SessionsActivity::class.java.name, next.component!!.className)
        assertEquals("ws-host", next.getStringExtra("projectId"))

        // With no workspaces left, a retry returns an empty list and the empty view appears.
        host.workspaces.clear()
        screen.findViewById<View>(R.id.projectRetry).performClick()
        until("the empty list") { list.rows().count == 0 }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.projectEmpty).visibility)
    }

    @Test
    fun sessionsPageNewestFirstAndSkipRepeatedRows() {
        // Each session gets a strictly later updatedAt, so made[22], 会话23, is the newest.
        val made = (1..23).map { host.newSession("ws-app", "会话$it") }
        made[22].running = true
        // A session in another workspace, which must not appear in this list.
        host.newSession("ws-notes", "别处")
        val screen = open(SessionsActivity::class.java, SessionsActivity.intent(app, "ws-app", "鲸灵 App"))
        val list = screen.findViewById<ListView>(R.id.sessionList)
        // First page: 20 rows, 会话23 down to 会话4.
        until("the first page") { list.rows().count == 20 }
        assertEquals((23 downTo 4).map { "会话$it" }, list.texts(R.id.sessionName))
        assertEquals(Ago.of(made[22].updatedAt), list.texts(R.id.sessionTime)[0])
        // Only 会话23 is marked running.
        assertEquals(View.VISIBLE, list.visible(0, R.id.sessionRunning))
        assertEquals(View.GONE, list.visible(1, R.id.sessionRunning))
        // Older sessions come below, so the 加载更早 row is a footer here; the message screen uses a
        // header.
        val earlier = fixed(list, "mFooterViewInfos")
        assertEquals(View.VISIBLE, earlier.visibility)
        aFailedPageKeeps(earlier)
        earlier.performClick()
        // The host's cursor is inclusive: its second page starts again with 会话4.
        until("the second page") { list.rows().count == 23 }
        assertEquals((23 downTo 1).map { "会话$it" }, list.texts(R.id.sessionName))
        // The host reports no more sessions, so the row hides.
        assertEquals(View.GONE, earlier.visibility)
        // Position 22 is the oldest, 会话1, which is made[0].
        list.performItemClick(null, 22, 22)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(SessionActivity::class.java.name, next.component!!.className)
        assertEquals(made[0].id, next.getStringExtra("sessionId"))
    }

    /** Taps [earlier] while the token is stale: the failed page leaves the row for another try. */
    private fun aFailedPageKeeps(earlier: TextView) {
        // A 401 makes the page load fail.
        pair(app, host.baseUrl, "stale-token")
        earlier.performClick()
        // Afterwards the row must show 加载更早 again and stay visible.
        until("the failed page") { earlier.text == "加载更早" }
        assertEquals(View.VISIBLE, earlier.visibility)
        // Restores the real token so the next tap succeeds.
        pair(app, host.baseUrl, host.token)
    }

    /** The screen's "加载更早" row: a header or footer view it added to the list. */
    private fun fixed(list: ListView, infos: String): TextView {
        // ListView keeps added headers and footers in these private lists of FixedViewInfo;
        // first() is the first one added.
        val field = ListView::class.java.getDeclaredField(infos).apply { isAccessible = true }
        return ((field.get(list) as List<*>).first() as ListView.FixedViewInfo).view as TextView
    }

    @Test
    fun noSessionsSaysSo() {
        val screen = open(SessionsActivity::class.java, SessionsActivity.intent(app, "ws-notes", "读书笔记"))
        // This test creates no sessions in ws-notes.
        until("the empty state") { screen.findViewById<TextView>(R.id.sessionsEmptyText).text == "还没有会话" }
        pair(app, host.baseUrl, "stale-token")
        screen.findViewById<View>(R.id.sessionsRetry).performClick()
        // The host's error text, "bad token", is shown after the prefix.
        until("the failure") { screen.findViewById<TextView>(R.id.sessionsEmptyText).text == "读取失败：bad token" }
    }

    @Test
    fun sessionShowsTheNewestMessagesAndLoadsEarlierOnes() {
        // Messages get seq 1 for the system line, 2 to 25 for 第1句 to 第24句, and 26 for the tool
        // line.
        val s = host.newSession("ws-app", "长会话")
        host.addMessage(s, "system", "系统提示")
        (1..24).forEach { host.addMessage(s, if (it % 2 == 1) "user" else "assistant", "第${it}句") }
        host.addMessage(s, "tool", "", JSONObject().put("name", "grep").put("args", "\n  TODO src/\nmore"))
        val screen = open(SessionActivity::class.java, SessionActivity.intent(app, s.id, s.title))
        val list = screen.findViewById<ListView>(R.id.chatList)
        // Newest 20 by seq are 7 to 26: 第6句 to 第24句 plus the tool row.
        until("the newest page") { list.rows().count == 20 }
        // The tool row shows its name and the first non-blank line of its args, trimmed.
        assertEquals((6..24).map { "第${it}句" } + "grep TODO src/", list.texts(R.id.msgText))
        val earlier = fixed(list, "mHeaderViewInfos")
        aFailedPageKeeps(earlier)
        earlier.performClick()
        // Before seq 7 only seqs 1 to 6 remain. The system line gets no row, so 第1句 to 第5句 add 5
        // rows: 20 + 5 = 25.
        until("the earlier page") { list.rows().count == 25 }
        assertEquals((1..24).map { "第${it}句" } + "grep TODO src/", list.texts(R.id.msgText))
        // Waiting for a reply reads the newest page again; everything older is still shown.
        screen.findViewById<EditText>(R.id.chatInput).setText("查一下待办")
        screen.findViewById<View>(R.id.chatSend).performClick()
        // The host answers about 300 ms after dispatch, and polling brings the reply in.
        until("the reply") { list.texts(R.id.msgText).lastOrNull() == AgentStandIn.reply("查一下待办") }
        // Every message is already shown, so the earlier row stays hidden after the reload.
        assertEquals(View.GONE, earlier.visibility)
    }

    @Test
    fun sendingEchoesDispatchesAndWaitsForTheReply() {
        val s = host.newSession("ws-app", "会话")
        val screen = open(SessionActivity::class.java, SessionActivity.intent(app, s.id, s.title))
        val list = screen.findViewById<ListView>(R.id.chatList)
        until("the empty session") { screen.findViewById<TextView>(R.id.chatEmpty).text == "还没有消息，说句话开始" }
        screen.findViewById<EditText>(R.id.chatInput).setText("查一下待办")
        screen.findViewById<View>(R.id.chatSend).performClick()
        // The echo appears at once, before any reply from the host.
        assertEquals(listOf("查一下待办"), list.texts(R.id.msgText))
        until("the reply") { list.texts(R.id.msgText).lastOrNull() == AgentStandIn.reply("查一下待办") }
        // The local echo, then the host's stored user line, its read tool row (the first args line
        // is notes.md), then the reply.
        assertEquals(listOf("查一下待办", "查一下待办", "read notes.md", AgentStandIn.reply("查一下待办")), list.texts(R.id.msgText))
        // Send is enabled again once the reply has come.
        assertEquals(true, screen.findViewById<View>(R.id.chatSend).isEnabled)
    }

    @Test
    fun aFailedSendOffersAResendWithoutASecondEcho() {
        val s = host.newSession("ws-app", "会话")
        // Paired with a stale token before opening, so the first load already fails.
        pair(app, host.baseUrl, "stale-token")
        val screen = open(SessionActivity::class.java, SessionActivity.intent(app, s.id, s.title))
        val list = screen.findViewById<ListView>(R.id.chatList)
        until("the load failure") { screen.findViewById<TextView>(R.id.chatEmpty).text == "读取失败：bad token" }
        screen.findViewById<EditText>(R.id.chatInput).setText("在吗")
        screen.findViewById<View>(R.id.chatSend).performClick()
        // The failed dispatch leaves the echo plus a resend row at position 1.
        until("the resend row") { list.texts(R.id.msgText) == listOf("在吗", "没发出去，点这里重发") }
        pair(app, host.baseUrl, host.token)
        // Taps the resend row after the real token is back.
        list.rows().getView(1, null, list).performClick()
        until("the reply") { list.texts(R.id.msgText).lastOrNull() == AgentStandIn.reply("在吗") }
        assertEquals(listOf("在吗", "在吗", "read notes.md", AgentStandIn.reply("在吗")), list.texts(R.id.msgText))
        // The 401 check runs before dispatch, so the failed send stored no user line on the host.
        assertEquals(1, s.messages.count { it.role == "user" })
    }
}
