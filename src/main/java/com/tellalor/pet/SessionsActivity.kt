/*
 * Shows one project's sessions as a paged list and opens a session when one is tapped. onCreate
 * reads the project id and title from the intent, builds the footer and adapter, then calls load.
 * load and loadEarlier run client.sessions on one background thread, parse the reply there, and
 * post the result back to the main thread. On the main thread, rows, hasMore and nextBefore are
 * updated and the views are refreshed. The loading flag is set and cleared only on the main
 * thread, so at most one request is in flight, and each page's nextBefore is the cursor for the
 * next earlier page.
 */
package com.tellalor.pet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.Executors

/**
 * 会话列表。点某个会话进 [SessionActivity]。
 *
 * 数据：{ sessions[{id,title,updatedAt,running}], hasMore, nextBefore }；不带 before=初次（最新一页），
 * 带 before=上翻更早。
 */
class SessionsActivity : Activity() {

    private val ui = Handler(Looper.getMainLooper())
    /**
     * A single thread runs requests one after another, in the order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val client: PetClient by lazy { PetClient { PetSettings.load(this) } }

    private data class Sess(
        val id: String,
        val title: String,
        val updatedAt: Long,
        val running: Boolean,
    )

    /**
     * Falls back to an empty string when the extra is absent, and is passed unchanged to every
     * sessions request.
     */
    private lateinit var projectId: String
    private lateinit var list: ListView
    private lateinit var emptyBox: View
    private lateinit var emptyText: TextView
    private lateinit var more: TextView
    private lateinit var adapter: SessAdapter
    private val rows = ArrayList<Sess>()
    /**
     * A value of 0 means there is no cursor, and loadEarlier then does nothing.
     */
    private var nextBefore = 0L
    private var hasMore = false
    /**
     * Blocks both load and loadEarlier while any request is pending, so a retry tap and a footer
     * tap cannot overlap.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sessions)
        projectId = intent.getStringExtra(EXTRA_ID) ?: ""
        val ptitle = intent.getStringExtra(EXTRA_TITLE) ?: ""
        findViewById<TextView>(R.id.sessionsTitle).text = ptitle.ifBlank { "会话" }
        list = findViewById(R.id.sessionList)
        emptyBox = findViewById(R.id.sessionsEmpty)
        emptyText = findViewById(R.id.sessionsEmptyText)

        // 列表底部「加载更早」脚。
        more = TextView(this).apply {
            text = "加载更早"
            setTextColor(getColor(R.color.pet_accent))
            textSize = 14f
            gravity = Gravity.CENTER
            // Converts 14 dp to pixels. For example, a density of 2.0 gives 28 px of padding on
            // each side.
            val p = (14 * resources.displayMetrics.density).toInt()
            setPadding(p, p, p, p)
            visibility = View.GONE
            setOnClickListener { loadEarlier() }
        }
        // The footer is registered as not selectable, and its list position equals rows.size.
        list.addFooterView(more, null, false)

        adapter = SessAdapter()
        list.adapter = adapter

        findViewById<View>(R.id.sessionsBack).setOnClickListener { finish() }
        findViewById<View>(R.id.sessionsRetry).setOnClickListener { load() }
        list.setOnItemClickListener { _, _, pos, _ ->
            val s = rows.getOrNull(pos) ?: return@setOnItemClickListener
            startActivity(SessionActivity.intent(this, s.id, s.title))
        }
        load()
    }

    /**
     * Stops the background thread so no further requests start after the activity is gone.
     */
    override fun onDestroy() { io.shutdownNow(); super.onDestroy() }

    /** 初次加载：最新一页。 */
    private fun load() {
        if (loading) return
        loading = true
        // Reuses the empty box as a loading indicator. It stays visible until the reply is posted.
        emptyText.text = "读取中"; emptyBox.visibility = View.VISIBLE
        io.execute {
            val res = client.sessions(projectId, 20)
            val (items, hm, nb) = parse(res)
            ui.post {
                loading = false
                // Replaces every row, so a retry restarts from the newest page and discards any
                // earlier pages already loaded.
                rows.clear(); rows.addAll(items)
                hasMore = hm; nextBefore = nb
                adapter.notifyDataSetChanged()
                refreshMore()
                if (rows.isEmpty()) {
                    emptyText.text = if (res.ok) "还没有会话" else "读取失败：${res.error()}"; emptyBox.visibility = View.VISIBLE
                } else emptyBox.visibility = View.GONE
            }
        }
    }

    /** 上翻更早：去掉已有 id 后拼到列表尾部。 */
    private fun loadEarlier() {
        // Does nothing when no cursor was received, even if the footer is somehow tapped.
        if (loading || nextBefore <= 0) return
        loading = true
        more.text = "读取中"
        io.execute {
            val res = client.sessions(projectId, 20, before = nextBefore)
            val (items, hm, nb) = parse(res)
            ui.post {
                loading = false
                // A failed request is not the end of the list: the footer stays for another try.
                if (!res.ok) { refreshMore(); return@post }
                // Drops ids that are already listed. For example, with rows a and b and a page
                // holding b and c, only c is appended.
                val seen = rows.map { it.id }.toHashSet()
                rows.addAll(items.filter { it.id !in seen })
                hasMore = hm; nextBefore = nb
                adapter.notifyDataSetChanged()
                refreshMore()
            }
        }
    }

    private fun refreshMore() {
        more.visibility = if (hasMore) View.VISIBLE else View.GONE
        more.text = "加载更早"
    }

    /**
     * Returns the page's sessions, hasMore and nextBefore. Entries that are not objects or have a
     * blank id are skipped, and a blank title becomes "未命名会话".
     */
    private fun parse(res: PetClient.Result): Triple<List<Sess>, Boolean, Long> {
        val out = ArrayList<Sess>()
        // A result with no JSON becomes an empty page with hasMore false and nextBefore 0. An
        // initial load then shows "还没有会话", or "读取失败" when the request failed, and the footer
        // stays hidden.
        val j = res.json ?: return Triple(out, false, 0L)
        val arr = j.optJSONArray("sessions")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id")
                if (id.isBlank()) continue
                out.add(Sess(
                    id = id,
                    title = o.optString("title").ifBlank { "未命名会话" },
                    updatedAt = o.optLong("updatedAt", 0),
                    running = o.optBoolean("running", false),
                ))
            }
        }
        return Triple(out, j.optBoolean("hasMore", false), j.optLong("nextBefore", 0))
    }

    private inner class SessAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows.getOrNull(position)
        /**
         * Uses the position as the id, so ids are not stable once rows change.
         */
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: layoutInflater.inflate(R.layout.item_session, parent, false)
            val s = rows[position]
            v.findViewById<TextView>(R.id.sessionName).text = s.title
            v.findViewById<TextView>(R.id.sessionTime).text =
                if (s.updatedAt > 0) Ago.of(s.updatedAt) else ""
            v.findViewById<TextView>(R.id.sessionRunning).visibility =
                if (s.running) View.VISIBLE else View.GONE
            return v
        }
    }

    companion object {
        /**
         * These keys are shared by intent() and onCreate, so callers should build the intent
         * through intent() and not set the extras by hand.
         */
        private const val EXTRA_ID = "projectId"
        private const val EXTRA_TITLE = "projectTitle"
        fun intent(context: Context, projectId: String, title: String): Intent =
            Intent(context, SessionsActivity::class.java)
                .putExtra(EXTRA_ID, projectId)
                .putExtra(EXTRA_TITLE, title)
    }
}
