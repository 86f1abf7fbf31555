/*
 * Shows the server's projects in a list and opens the session list for a tapped project. load
 * fetches on a single background thread through PetClient and keeps only entries with a non-blank
 * id. It then posts the result to the main thread, where rows is replaced and the adapter
 * refreshed. rows is changed only on the main thread, which is also where the adapter reads it.
 */
package com.tellalor.pet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import org.json.JSONArray
import java.util.concurrent.Executors

/**
 * 项目列表：加载项目行，点击进入会话列表。
 */
class ProjectsActivity : Activity() {

    private val ui = Handler(Looper.getMainLooper())
    /**
     * A single worker runs fetches one after another, so repeated retry taps queue instead of
     * running in parallel. shutdownNow in onDestroy drops queued fetches and interrupts the
     * running one.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Lazy, so the client is built on first use in load, after the activity exists. It is handed a
     * lambda that reads the saved settings.
     */
    private val client by lazy { PetClient { PetSettings.load(this) } }

    private lateinit var list: ListView
    private lateinit var emptyBox: android.view.View
    private lateinit var emptyText: TextView
    private lateinit var adapter: ProjectAdapter
    private val rows = ArrayList<Proj>()

    private data class Proj(val id: String, val title: String, val path: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_projects)
        list = findViewById(R.id.projectList)
        emptyBox = findViewById(R.id.projectEmpty)
        emptyText = findViewById(R.id.projectEmptyText)
        adapter = ProjectAdapter()
        list.adapter = adapter
        findViewById<android.view.View>(R.id.projectsBack).setOnClickListener { finish() }
        findViewById<android.view.View>(R.id.projectRetry).setOnClickListener { load() }
        // getOrNull guards against a position outside rows.
        list.setOnItemClickListener { _, _, position, _ ->
            rows.getOrNull(position)?.let { p ->
                startActivity(SessionsActivity.intent(this, p.id, p.title))
            }
        }
        load()
    }

    override fun onDestroy() { io.shutdownNow(); super.onDestroy() }

    private fun load() {
        emptyText.text = ""
        // The empty box stays visible while a fetch runs and is hidden only once rows have
        // arrived.
        emptyBox.visibility = android.view.View.VISIBLE
        io.execute {
            val r = client.projects()
            val items = ArrayList<Proj>()
            val arr: JSONArray? = r.json?.optJSONArray("projects")
            // A failed call, missing json or a missing projects array all leave items empty. That
            // shows the same empty state as a server that has no projects.
            if (r.ok && arr != null) {
                val len = arr.length()
                for (i in 0 until len) {
                    // Non-object entries and entries with a blank id are skipped, since the id is
                    // what SessionsActivity receives.
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("id")
                    if (id.isBlank()) continue
                    items.add(Proj(id, o.optString("title").ifBlank { "" }, o.optString("path")))
                }
            }
            ui.post {
                // Replacing rows and notifying in one main-thread step keeps getCount consistent
                // with what the list shows.
                rows.clear(); rows.addAll(items); adapter.notifyDataSetChanged()
                if (rows.isEmpty()) {
                    emptyText.text = ""
                    emptyBox.visibility = android.view.View.VISIBLE
                } else {
                    emptyBox.visibility = android.view.View.GONE
                }
            }
        }
    }

    private inner class ProjectAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows.getOrNull(position)
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup): android.view.View {
            val v = convertView ?: layoutInflater.inflate(R.layout.item_project, parent, false)
            val p = rows[position]
            v.findViewById<TextView>(R.id.projectName).text = p.title
            val path = v.findViewById<TextView>(R.id.projectPath)
            // Visibility is set in both branches because a recycled view may arrive with the path
            // already hidden.
            if (p.path.isBlank()) path.visibility = android.view.View.GONE else { path.visibility = android.view.View.VISIBLE; path.text = p.path }
            return v
        }
    }

    companion object {
        fun intent(context: Context) = Intent(context, ProjectsActivity::class.java)
    }
}
