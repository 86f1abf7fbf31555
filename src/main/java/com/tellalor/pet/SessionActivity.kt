/*
 * Shows one chat session's messages and lets the user send a message and wait for the assistant's
 * reply. All network calls run one at a time on a single background executor. Their results come
 * back through `ui.post`, and the list state (`rows`, `seen`, the cursors, the flags) is changed
 * only inside those callbacks. `load` fills the newest page, `loadEarlier` prepends older pages by
 * the `nextBefore` cursor, and `send` echoes the text locally, dispatches it, then hands off to
 * `pollUntilReply`. `pollUntilReply` keeps rereading the newest page until an assistant message
 * arrives or 45 seconds pass. `MsgAdapter` draws `rows` plus an optional trailing error row that
 * resends the last local echo.
 */
package com.tellalor.pet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.Executors

class SessionActivity : Activity() {

    companion object {
        private const val EXTRA_ID = "sessionId"
        private const val EXTRA_TITLE = "sessionTitle"
        /**
         * `onCreate` reads both extras back. A missing id leaves `sessionId` blank, which makes
         * `load` and `send` return without doing anything. A blank title falls back to a default
         * label.
         */
        fun intent(context: Context, sessionId: String, title: String): Intent =
            Intent(context, SessionActivity::class.java)
                .putExtra(EXTRA_ID, sessionId)
                .putExtra(EXTRA_TITLE, title)
    }

    /**
     * `seq` is the server's sequence number, used for ordering and de-duplication. The value 0
     * marks a user message echoed locally and not read back from the server. `tool` holds the
     * one-line header of a tool row and is empty for other roles.
     */
    data class Msg(val seq: Long, val role: String, val text: String, val tool: String)

    private val ui = Handler(Looper.getMainLooper())
    /**
     * Being single-threaded, tasks run in the order they are queued. `onDestroy` shuts it down,
     * and `pollUntilReply` checks `isShutdown` before queuing more.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val client by lazy { PetClient { PetSettings.load(this) } }

    private lateinit var list: ListView
    private lateinit var emptyBox: View
    private lateinit var emptyText: TextView
    private lateinit var more: TextView
    private lateinit var input: EditText
    private lateinit var adapter: MsgAdapter

    private val rows = ArrayList<Msg>()
    /**
     * Holds the `seq` of every row read from the server, so overlapping pages do not add the same
     * message twice. Local echoes (seq 0) are never added here.
     */
    private val seen = HashSet<Long>()
    private var sessionId = ""
    private var title = ""
    private var hasMore = false
    /**
     * Cursor for the next older page as returned by the server; 0 or less makes `loadEarlier`
     * refuse to run.
     */
    private var nextBefore = 0L
    /**
     * Highest server `seq` seen so far; it is passed to `poll` as `since`.
     */
    private var maxSeq = 0L
    private var sending = false
    private var loading = false
    /**
     * When non-blank, the adapter shows one extra row at the end with this text.
     */
    private var errorLine = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_session)
        sessionId = intent.getStringExtra(EXTRA_ID) ?: ""
        title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "对话" }

        findViewById<TextView>(R.id.chatTitle).text = title
        list = findViewById(R.id.chatList)
        emptyBox = findViewById(R.id.chatEmpty)
        // The cast requires the `chatEmpty` view to be a `TextView`, otherwise `onCreate` throws.
        emptyText = emptyBox as TextView
        input = findViewById(R.id.chatInput)

        more = TextView(this).apply {
            text = "加载更早"
            setTextColor(getColor(R.color.pet_accent))
            textSize = 13f
            gravity = Gravity.CENTER
            val pad = (10 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            visibility = View.GONE
            setOnClickListener { loadEarlier() }
        }
        // The header is not selectable. Because of it, adapter positions are shifted by
        // `headerViewsCount` when selecting rows.
        list.addHeaderView(more, null, false)
        adapter = MsgAdapter()
        list.adapter = adapter

        findViewById<View>(R.id.chatBack).setOnClickListener { finish() }
        findViewById<View>(R.id.chatSend).setOnClickListener { send() }

        load()
    }

    override fun onDestroy() {
        io.shutdownNow()
        super.onDestroy()
    }

    private fun load() {
        // The shared `loading` flag keeps a full reload and an earlier-page load from overlapping.
        if (loading || sessionId.isBlank()) return
        loading = true
        emptyText.text = "读取中"
        emptyBox.visibility = View.VISIBLE
        io.execute {
            val res = client.session(sessionId, limit = 20)
            val msgs = parse(res)
            val more = res.json?.optBoolean("hasMore", false) ?: false
            val before = res.json?.optLong("nextBefore", 0L) ?: 0L
            ui.post {
                loading = false
                // The whole list is replaced, so local echo rows and earlier pages already shown
                // are dropped.
                rows.clear(); seen.clear()
                rows.addAll(msgs); msgs.forEach { seen.add(it.seq) }
                // For example, a page with seqs 41 through 60 sets `maxSeq` to 60; an empty page
                // sets it to 0.
                maxSeq = msgs.maxOfOrNull { it.seq } ?: 0L
                hasMore = more; nextBefore = before
                adapter.notifyDataSetChanged()
                refreshMore()
                if (rows.isEmpty()) {
                    // An empty list with a successful response invites a first message; a failed
                    // one shows the error text instead.
                    emptyText.text = if (res.ok) "还没有消息，说句话开始" else "读取失败：${res.error()}"
                    emptyBox.visibility = View.VISIBLE
                } else {
                    emptyBox.visibility = View.GONE
                }
                scrollBottom()
            }
        }
    }

    private fun loadEarlier() {
        if (loading || !hasMore || nextBefore <= 0) return
        loading = true
        more.text = "读取中"
        io.execute {
            val res = client.session(sessionId, limit = 20, before = nextBefore)
            val msgs = parse(res)
            val more = res.json?.optBoolean("hasMore", false) ?: false
            val before = res.json?.optLong("nextBefore", 0L) ?: 0L
            ui.post {
                loading = false
                // A failed request is not the end of history: the footer stays for another try.
                if (!res.ok) { refreshMore(); return@post }
                // Only rows not already in `seen` are prepended, so a page that overlaps the shown
                // rows adds nothing twice.
                val fresh = msgs.filter { it.seq !in seen }
                fresh.forEach { seen.add(it.seq) }
                // Remembers the current top row so the view can stay on it after older rows are
                // inserted above.
                val anchor = rows.firstOrNull()?.seq
                // 较早那批按 seq 排好，插到列表头部。
                rows.addAll(0, fresh.sortedBy { it.seq })
                hasMore = more; nextBefore = before
                adapter.notifyDataSetChanged()
                refreshMore()
                anchor?.let { a ->
                    val pos = rows.indexOfFirst { it.seq == a }
                    // For example, if 20 fresh rows were prepended, the old top row is at index 20
                    // and is selected at 21, one past the header.
                    if (pos >= 0) list.setSelection(pos + list.headerViewsCount)
                }
            }
        }
    }

    private fun refreshMore() {
        more.visibility = if (hasMore) View.VISIBLE else View.GONE
        more.text = "加载更早"
    }

    /**
     * Drops system messages, user or assistant messages with blank text, and tool messages with
     * neither name nor arguments. A missing `messages` array gives an empty list. The result is
     * sorted by `seq`.
     */
    private fun parse(r: PetClient.Result): List<Msg> {
        val out = ArrayList<Msg>()
        val arr = r.json?.optJSONArray("messages") ?: return out
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val role = m.optString("role")
            if (role == "system") continue
            val text = m.optString("text")
            if (role == "tool") {
                val t = m.optJSONObject("tool")
                // Takes the name from the nested `tool` object and falls back to the message's
                // top-level `name`.
                val name = t?.optString("name").orEmpty().ifBlank { m.optString("name") }
                val args = t?.opt("args")?.toString().orEmpty().ifBlank { text }
                // For example, name "search" and args "\n  foo\nbar" give the header "search foo".
                val head = listOf(name, firstLine(args)).filter { it.isNotBlank() }.joinToString(" ")
                if (head.isNotBlank()) out.add(Msg(m.optLong("seq"), "tool", text, head))
            } else if (role == "user" || role == "assistant") {
                if (text.trim().isNotEmpty()) out.add(Msg(m.optLong("seq"), role, text, ""))
            }
        }
        return out.sortedBy { it.seq }
    }

    /**
     * Returns the first non-blank line, trimmed, or an empty string if there is none.
     */
    private fun firstLine(raw: String): String =
        raw.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()

    private fun send() {
        val text = input.text.toString().trim()
        // Returns silently on empty input, while a send is pending, or when there is no session.
        if (text.isBlank() || sending || sessionId.isBlank()) return

        input.setText("")
        input.clearFocus()
        hideKeyboard()
        errorLine = ""

        sending = true
        findViewById<ImageView>(R.id.chatSend).isEnabled = false
        // The echo row with seq 0 appears at once, before the server has the message.
        appendEcho(text)
        io.execute {
            // 只发一次；失败时显示提示，由用户点击重发。
            val res = client.dispatch(text, sessionId)
            ui.post {
                if (!res.ok) {
                    finishSending("没发出去，点这里重发")
                    return@post
                }
                adapter.notifyDataSetChanged()
                // Waits for a reply for up to 45 seconds from now.
                pollUntilReply(System.currentTimeMillis() + 45_000)
            }
        }
    }

    private fun appendEcho(text: String) {
        rows.add(Msg(0L, "user", text, ""))
        adapter.notifyDataSetChanged()
        emptyBox.visibility = View.GONE
        scrollBottom()
    }

    private fun pollUntilReply(deadline: Long) {
        // Stops the chain once `finishSending` has cleared `sending` or the executor has been shut
        // down.
        if (!sending || io.isShutdown) return
        io.execute {
            // `since` is `maxSeq` when it fits in an `Int`, otherwise -1. The result of `poll` is
            // not used; the newest 20 messages are reread right after it.
            client.poll(sessionId, since = maxSeq.toInt().takeIf { maxSeq <= Int.MAX_VALUE } ?: -1, waitMs = 8000)
            val r = client.session(sessionId, limit = 20)
            val msgs = parse(r)
            val more = r.json?.optBoolean("hasMore", false) ?: false
            val before = r.json?.optLong("nextBefore", 0L) ?: 0L
            ui.post {
                var gotReply = false
                // 按 seq 去重追加新消息；收到助手回复即结束等待。
                for (m in msgs) {
                    if (m.seq !in seen) {
                        seen.add(m.seq)
                        rows.add(m)
                        if (m.role == "assistant") gotReply = true
                    }
                }
                // `maxSeq` only grows, even if a round returns an empty or failed page.
                maxSeq = maxOf(maxSeq, msgs.maxOfOrNull { it.seq } ?: 0L)
                // The newest page's cursor only counts when it was read and no older rows are shown;
                // otherwise the cursor of the earliest page loaded stays.
                if (r.ok && rows.none { it.seq in 1 until before }) { hasMore = more; nextBefore = before }
                adapter.notifyDataSetChanged()
                refreshMore()
                if (rows.isNotEmpty()) emptyBox.visibility = View.GONE
                if (gotReply) {
                    finishSending("")
                    scrollBottom()
                    return@post
                }
                // The deadline is checked only after a full round, so the last round can finish
                // somewhat past 45 seconds.
                if (System.currentTimeMillis() > deadline) {
                    finishSending("没收到回复，重试")
                    scrollBottom()
                    return@post
                }
                // The next round is scheduled 1200 ms after this one is handled, from the main
                // thread.
                ui.postDelayed({ pollUntilReply(deadline) }, 1200)
            }
        }
    }

    /**
     * An empty `error` removes the error row, and a non-blank one adds it through `getCount`;
     * either way the send button is enabled again.
     */
    private fun finishSending(error: String) {
        sending = false
        errorLine = error
        findViewById<ImageView>(R.id.chatSend).isEnabled = true
        adapter.notifyDataSetChanged()
    }

    private fun scrollBottom() {
        if (rows.isEmpty()) return
        // Selects the last item now and again 200 ms later. `list.count` includes the header and
        // any error row.
        list.post { list.setSelection(list.count - 1) }
        list.postDelayed({ list.setSelection(list.count - 1) }, 200)
    }

    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(input.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    private inner class MsgAdapter : BaseAdapter() {
        /**
         * `rows` plus one extra position for the error row when `errorLine` is set.
         */
        override fun getCount(): Int = rows.size + if (errorLine.isBlank()) 0 else 1
        override fun getItem(p: Int): Any? = rows.getOrNull(p)
        override fun getItemId(p: Int): Long = p.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Any position past `rows` is the error row.
            if (position >= rows.size) {
                // 错误提示项，点击重发最后一条本地回显（seq 为 0）的用户消息。
                val v = convertView ?: layoutInflater.inflate(R.layout.item_message, parent, false)
                val box = v.findViewById<View>(R.id.msgBubble)
                val text = v.findViewById<TextView>(R.id.msgText)
                box.background = null
                text.maxLines = 2
                text.ellipsize = null
                text.setTextColor(getColor(R.color.pet_accent))
                text.text = errorLine
                v.setOnClickListener {
                    // Resends the newest user row whose seq is 0, which is a local echo. If there
                    // is none, the tap does nothing.
                    val last = rows.lastOrNull { it.role == "user" && it.seq == 0L }
                    if (last != null) sendAgain(last.text)
                }
                return v
            }

            val msg = rows[position]
            val v = convertView ?: layoutInflater.inflate(R.layout.item_message, parent, false)
            val row = v as LinearLayout
            val box = v.findViewById<View>(R.id.msgBubble)
            val text = v.findViewById<TextView>(R.id.msgText)
            // The recycled view may come from the error row, which set a click listener on the
            // same view, so it is cleared here.
            row.setOnClickListener(null)

            // Each branch resets line limits, ellipsizing, size, color, padding and background,
            // because a recycled view may have been drawn for another role.
            when (msg.role) {
                "tool" -> {
                    row.gravity = Gravity.START
                    box.setPadding(0, 0, 0, 0)
                    box.background = null
                    text.maxLines = 1
                    text.ellipsize = TextUtils.TruncateAt.END
                    text.textSize = 12f
                    text.setTextColor(getColor(R.color.pet_hint))
                    text.text = msg.tool
                }
                "user" -> {
                    row.gravity = Gravity.END
                    text.maxLines = Int.MAX_VALUE
                    text.ellipsize = null
                    text.textSize = 15f
                    text.setTextColor(getColor(R.color.pet_bg))
                    box.setBackgroundResource(0)
                    box.background = bubble(getColor(R.color.pet_accent))
                    box.setPadding(dp(12), dp(9), dp(12), dp(9))
                    text.text = msg.text
                }
                else -> {
                    row.gravity = Gravity.START
                    text.maxLines = Int.MAX_VALUE
                    text.ellipsize = null
                    text.textSize = 15f
                    text.setTextColor(getColor(R.color.pet_text))
                    box.background = bubble(getColor(R.color.pet_hint_bg))
                    box.setPadding(dp(12), dp(9), dp(12), dp(9))
                    text.text = msg.text
                }
            }
            return v
        }
    }

    /**
     * Rounded rectangle with a 16 dp corner radius, filled with the given color.
     */
    private fun bubble(color: Int): GradientDrawable = GradientDrawable().apply {
        cornerRadius = 16f * resources.displayMetrics.density
        setColor(color)
    }

    /**
     * For example, `dp(12)` at density 2.0 gives 24 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Reuses the existing echo row instead of adding a new one, then waits for a reply for 45
     * seconds as `send` does.
     */
    private fun sendAgain(text: String) {
        if (sending) return
        errorLine = ""
        sending = true
        findViewById<ImageView>(R.id.chatSend).isEnabled = false
        adapter.notifyDataSetChanged()
        io.execute {
            val res = client.dispatch(text, sessionId)
            ui.post {
                if (!res.ok) { finishSending("没发出去，点这里重发"); return@post }
                pollUntilReply(System.currentTimeMillis() + 45_000)
            }
        }
    }
}
