/*
 * Console screen for a floating pet companion. It binds to a host, either from a scan result or
 * from a pairing link pasted into the address field, and saves settings through PetSettings. It
 * probes the connection on background threads, and starts, hides or stops FloatingPetService by
 * sending it action intents. The persisted config plus the tri-state `connected` flag drive
 * refreshStatus, which redraws the whole status card. Trips out to system pages or permission
 * dialogs are bridged by pending flags (`pendingDisplayMode`, `awaitingOverlay`, `pendingLaunch`),
 * which onResume or onRequestPermissionsResult resolve. Network work runs on plain threads, and
 * its results are posted back with runOnUiThread before any view is touched.
 */
package com.tellalor.pet

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

/** 大肥鱼控制台：扫码绑定 + 一键启动气泡。 */
class MainActivity : Activity() {
    /**
     * refreshStatus writes this field only when it is blank, so an address the user is still
     * typing survives a redraw. save() then writes the normalized address back into it.
     */
    private lateinit var hostInput: EditText
    private lateinit var presetSpinner: Spinner
    private lateinit var wakeCheck: CheckBox
    private lateinit var wakeHint: TextView
    private lateinit var autoStartCheck: CheckBox
    private lateinit var bubbleCheck: CheckBox
    private lateinit var wakeNameInput: EditText
    private lateinit var spriteSpinner: Spinner
    private lateinit var outfitSpinner: Spinner
    private lateinit var displayModeValue: TextView
    private lateinit var historyCount: TextView
    private lateinit var report: TextView
    private lateinit var updateState: TextView

    private lateinit var statusDot: View
    private lateinit var statusTitle: TextView
    private lateinit var statusHost: TextView
    private lateinit var statusProject: TextView
    private lateinit var scroll: ScrollView
    /**
     * Stays false until setProjectTitle first shows a non-blank title. That first render is placed
     * directly, with no animation.
     */
    private var projectRendered = false
    /**
     * Re-entry guard for correctProjectTitleAsync, so at most one title fetch runs at a time. It
     * is cleared on the UI thread when the fetch finishes.
     */
    private var titleFixing = false
    /**
     * Trimmed title currently on screen. Both setProjectTitle and the async correction compare
     * against it, so an unchanged title is never re-rendered or re-saved.
     */
    private var projectShown = ""
    /**
     * Consumed at most once per return: onResume nulls it before deciding whether to apply it.
     */
    private var pendingDisplayMode: String? = null   // home 模式待授权时先记着
    private var pendingLaunch = false  // 刚要启动气泡，等权限弹窗处理完再拉起
    private lateinit var settingsBody: LinearLayout
    private lateinit var moreBody: LinearLayout
    private lateinit var settingsArrow: TextView
    private lateinit var moreArrow: TextView
    /**
     * Set when a check finds an installable version. Cleared when no update is found, when a
     * cached package is installed, and on every install receipt.
     */
    private var pendingUpdate: UpdateManager.Info? = null
    private var awaitingOverlay = false   // 点气泡发现没悬浮窗权限→跳设置→回来自动启动
    // null=未测；true=已连上大肥鱼；false=没连上
    private var connected: Boolean? = null
    /**
     * Prevents overlapping probes. It is reset only inside the probe's runOnUiThread block.
     */
    private var probing = false
    /**
     * Registered once by initUpdater and unregistered in onDestroy; a second initUpdater call sees
     * it non-null and returns.
     */
    private var installReceiver: BroadcastReceiver? = null
    private var updater: UpdateManager? = null
    /**
     * Created lazily by ensureTts and reused. onDestroy releases it; quitAll only stops playback.
     */
    private var tts: TtsPlayer? = null
    /**
     * Non-null while a text turn is in flight. sendText and newChat refuse to start while it is
     * set, and onDone, onError, quitAll and onDestroy clear it.
     */
    private var textTurn: PetTurn? = null
    /**
     * All three of these optional views are reached only through safe calls, so any line touching
     * them does nothing while they are null.
     */
    private var replyView: TextView? = null
    private var sessionLabel: TextView? = null
    private var textInput: EditText? = null
    // 预设键，跟 presetSpinner 的下标一一对应
    private val presetKeys = PetConfig.PRESETS.map { it.first }

    /**
     * View lookups must all finish before refreshStatus at the end, because it reads and writes
     * every lateinit view. The adapters must also be set first, so that its setSelection calls
     * have items to select.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        NetLog.attach(this)

        scroll = findViewById(R.id.rootScroll)
        hostInput = findViewById(R.id.hostInput)
        presetSpinner = findViewById(R.id.presetSpinner)
        wakeCheck = findViewById(R.id.wakeCheck)
        wakeHint = findViewById(R.id.wakeHint)
        autoStartCheck = findViewById(R.id.autoStartCheck)
        bubbleCheck = findViewById(R.id.bubbleCheck)
        wakeNameInput = findViewById(R.id.wakeNameInput)
        spriteSpinner = findViewById(R.id.spriteSpinner)
        outfitSpinner = findViewById(R.id.outfitSpinner)
        displayModeValue = findViewById(R.id.displayModeValue)
        historyCount = findViewById<TextView>(R.id.historyCount)
        report = findViewById<TextView>(R.id.report)
        updateState = findViewById<TextView>(R.id.updateState)
        // A CompoundButton listener also fires when refreshStatus changes isChecked in code, not
        // only when the user taps it.
        wakeCheck.setOnCheckedChangeListener { _, checked ->
            wakeHint.visibility = if (checked) View.VISIBLE else View.GONE
            if (checked) toast("耗电会增加")
        }
        statusDot = findViewById(R.id.statusDot)
        statusTitle = findViewById(R.id.statusTitle)
        statusHost = findViewById(R.id.statusHost)
        statusProject = findViewById(R.id.statusProject)
        settingsBody = findViewById(R.id.settingsBody)
        moreBody = findViewById(R.id.moreBody)
        settingsArrow = findViewById(R.id.settingsArrow)
        moreArrow = findViewById(R.id.moreArrow)

        // 全屏沉浸：内容区往下让出状态栏高度
        scroll.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
            insets
        }

        // Spinner items are the display labels (`second`); the stored keys (`first`) are looked up
        // by position in save() and in the listeners.
        presetSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            PetConfig.PRESETS.map { it.second }
        )
        spriteSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            PetConfig.SPRITE_SIZES.map { it.second }
        )
        outfitSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            PetConfig.OUTFITS.map { it.second }
        )
        // 换皮不用点保存：选中就生效且记住；气泡还开着就热换道具，关着则下次开生效
        outfitSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // An out-of-range position falls back to the empty key.
                val key = PetConfig.OUTFITS.getOrNull(pos)?.first ?: ""
                val cur = PetSettings.load(this@MainActivity)
                if (cur.outfit == key) return
                PetSettings.save(this@MainActivity, cur.copy(outfit = key))
                // The refresh is sent only while the service reports itself alive, so selecting an
                // outfit never starts the bubble; any failure to deliver it is ignored.
                if (FloatingPetService.alive) try {
                    startService(Intent(this@MainActivity, FloatingPetService::class.java)
                        .setAction("com.tellalor.pet.REFRESH_OUTFIT"))
                } catch (_: Exception) {}
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }
        findViewById<LinearLayout>(R.id.historyRow).setOnClickListener { openHistory() }
        findViewById<LinearLayout>(R.id.projectsRow)
            .setOnClickListener { startActivity(ProjectsActivity.intent(this)) }
        findViewById<LinearLayout>(R.id.displayModeRow).setOnClickListener { pickDisplayMode() }
        findViewById<Button>(R.id.scanBtn).setOnClickListener { startScan() }
        findViewById<View>(R.id.launchBtn).setOnClickListener { chatClicked() }
        findViewById<Button>(R.id.saveBtn).setOnClickListener { save() }
        findViewById<Button>(R.id.stopBtn).setOnClickListener { quitAll() }
        // 更新：点更新行或按钮都是手动检查
        findViewById<LinearLayout>(R.id.updateRow).setOnClickListener { checkNow() }
        findViewById<Button>(R.id.checkUpdateBtn).setOnClickListener { checkNow() }
        findViewById<Button>(R.id.diagBtn).setOnClickListener { NetLog.send(this) }
        findViewById<Button>(R.id.scanAgainBtn).setOnClickListener { startScan() }

        findViewById<Button>(R.id.permBtn).setOnClickListener { permissionChooser() }

        findViewById<TextView>(R.id.permOverlay).setOnClickListener { openOverlayPermission() }
        // The mic row asks the system directly, under its own request code.
        // onRequestPermissionsResult has no branch for that code, so the row's result is picked up
        // on the next refreshStatus.
        findViewById<TextView>(R.id.permMic).setOnClickListener {
            if (granted(Manifest.permission.RECORD_AUDIO)) toast("麦克风已授权")
            else requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1009)
        }

        // === 区块折叠 ===
        bindSection(findViewById(R.id.settingsHeader), settingsBody, settingsArrow)
        bindSection(findViewById(R.id.moreHeader), moreBody, moreArrow)

        // 回车=发出去；获得焦点时输入框顶到可见区，不被键盘盖住
        textInput?.setOnEditorActionListener { _, action, _ ->
            if (action == android.view.inputmethod.EditorInfo.IME_ACTION_SEND) {
                sendText(); true
            } else false
        }
        textInput?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) textInput?.let { revealInput(it) }
        }

        // First render from persisted config. It also fires the one-time microphone request and,
        // when bound, the title correction.
        refreshStatus()

        // 启动日志：后台静默记一笔，供问题上报对齐现场（不阻塞、不弹窗）
        Thread {
            try {
                val s = PetSettings.load(this)
                PetClient { s }.log(
                    "app-start",
                    "ready=${s.ready} session=${PetSettings.chatSession(this).take(6)}"
                        + " base=${if (s.baseUrl.isBlank()) "-" else "set"}"
                )
            } catch (_: Throwable) {}
        }.apply { isDaemon = true; start() }
    }

    /** 点标题收起/展开一块区域。 */
    private fun bindSection(header: View, body: View, arrow: TextView) {
        // Decides by the body's visibility at click time, so the arrow always matches the state
        // after the toggle.
        header.setOnClickListener {
            val open = body.visibility == View.VISIBLE
            body.visibility = if (open) View.GONE else View.VISIBLE
            arrow.text = if (open) "▸" else "▾"
        }
    }

    /** 展开一块，顺手把箭头转下去。 */
    private fun expand(body: LinearLayout, arrow: TextView) {
        // One-way and idempotent: calling it on an already open section changes nothing.
        body.visibility = View.VISIBLE
        arrow.text = "▾"
    }

    /** 稍等一拍再把控件连同下方一段留白顶进可见区。 */
    private fun revealInput(input: View) {
        // The 250 ms delay lets the keyboard and layout settle before the scroll. The rectangle
        // reaches dp(120) below the view, and `true` requests an immediate scroll rather than an
        // animated one.
        scroll.postDelayed({
            input.requestRectangleOnScreen(
                Rect(0, 0, input.width, input.height + dp(120)),
                true
            )
        }, 250)
    }


    /**
     * Truncates toward zero. For example, at density 2.625, dp(120) = 315 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Order matters here. The bubble is hidden first, then the status is redrawn. A pending
     * display mode is settled next. A pending overlay launch returns early, because launchPet
     * sends the console to the background and probing would be wasted.
     */
    override fun onResume() {
        super.onResume()
        petWindow(false)   // 回到前台收小窗，别挡着眼
        refreshStatus()
        // 「使用情况」授权是跳到系统页才切过来的；回来了就把悬着的模式补上
        pendingDisplayMode?.let { m ->
            pendingDisplayMode = null
            // Permission still missing: the mode is dropped rather than re-queued, and the stored
            // mode stays unchanged.
            if (UsageAccess.granted(this)) applyDisplayMode(m)
            else toast("没允许查看使用情况，先保持一直显示")
        }
        // 点气泡缺悬浮窗权限→跳设置→回来就自动把气泡拉起
        if (awaitingOverlay && Settings.canDrawOverlays(this)) {
            awaitingOverlay = false
            launchPet(askPermissions = true)
            return
        }
        // Probe and update setup run only on the normal path, not after an auto-launch.
        probeState()
        initUpdater()
        // 自动查：由 shouldAutoCheck 决定是否到点
        if (PetSettings.load(this).ready) checkUpdate(true)
    }

    /** 控台进出前台 ↔ 小窗收/冒。气泡没开时是空操作。 */
    private fun petWindow(show: Boolean) {
        if (!FloatingPetService.alive) return   // 没拉起小窗别碰气泡服务，免得凭空冒个气泡出来
        try {
            // The same service receives SHOW, HIDE, REFRESH, REFRESH_OUTFIT, START and STOP as
            // intent actions. Any failure to deliver one is ignored.
            startService(Intent(this, FloatingPetService::class.java)
                .setAction(if (show) "com.tellalor.pet.action.SHOW" else "com.tellalor.pet.action.HIDE"))
        } catch (_: Throwable) {}
    }

    override fun onPause() {
        // Sent before super.onPause, while the activity is still in the foreground.
        petWindow(true)   // 切走/锁屏就小，回来靠 onResume 冒出
        super.onPause()
    }

    override fun onDestroy() {
        // The receiver is unregistered first, so a late install receipt cannot reach views after
        // teardown. Then the running turn is cancelled and the TTS player is released.
        installReceiver?.let { try { unregisterReceiver(it) } catch (_: Throwable) {} }
        installReceiver = null
        textTurn?.cancel(); textTurn = null
        tts?.release(); tts = null
        super.onDestroy()
    }

    /**
     * 渲染当前项目条。
     * animate=true：项目真的换了才播淡入+上浮；首次渲染绝不播。相同标题不重演。
     */
    private fun setProjectTitle(title: String, animate: Boolean = true) {
        // The title is trimmed, and a blank title is ignored entirely, so the previous title stays
        // visible. For example, "  Alpha " is stored and shown as "Alpha".
        val t = title.trim()
        if (t.isBlank()) return
        statusProject.visibility = View.VISIBLE
        // 首次：直接落位，不播动效
        if (!projectRendered) {
            projectRendered = true
            projectShown = t
            statusProject.text = t
            statusProject.alpha = 1f
            statusProject.translationY = 0f
            return
        }
        if (t == projectShown) return
        projectShown = t
        statusProject.text = t
        if (!animate) {
            statusProject.alpha = 1f
            statusProject.translationY = 0f
            return
        }
        // Any running fade is cancelled before the start values are reset, so rapid changes do not
        // stack. The text starts invisible, 6 dp low (18 px at density 3), and rises back over 180
        // ms.
        statusProject.animate().cancel()
        statusProject.alpha = 0f
        statusProject.translationY = 6f * resources.displayMetrics.density
        statusProject.animate().alpha(1f).translationY(0f).setDuration(180).start()
    }

    /**
     * 异步纠正项目标题：后台拉一次置顶项目，标题变了才更新并存下。
     * 不阻塞 UI；未绑定/拉不到都静默忽略。
     */
    private fun correctProjectTitleAsync() {
        // Bails out when unbound or already fetching. The config is captured once, so the thread
        // uses the settings as they were at call time.
        if (titleFixing) return
        val config = PetSettings.load(this)
        if (!config.ready) return
        titleFixing = true
        Thread({
            // Reads `pinned.title` from the workspaces JSON. A missing object, a missing field or
            // an exception all become an empty string, which is ignored.
            val pinnedTitle = try {
                PetClient { config }.workspaces().json
                    ?.optJSONObject("pinned")?.optString("title").orEmpty()
            } catch (e: Exception) { "" }
            runOnUiThread {
                titleFixing = false
                // Runs on the UI thread, so projectShown reflects what is on screen right now. The
                // value is persisted only when it really differs.
                if (pinnedTitle.isNotBlank() && pinnedTitle != projectShown) {
                    PetSettings.savePinnedTitle(this, pinnedTitle)
                    setProjectTitle(pinnedTitle, animate = false)
                }
            }
        }, "pet-title").apply { isDaemon = true }.start()
    }

    /**
     * Rebuilds every widget from PetSettings. It is safe to call repeatedly: save, probe results,
     * scans, permission results and onResume all end here.
     */
    private fun refreshStatus() {
        val c = PetSettings.load(this)
        if (hostInput.text.isNullOrBlank()) hostInput.setText(c.baseUrl)
        // indexOf returns -1 for an unknown preset key; the clamp turns that into the first
        // preset.
        presetSpinner.setSelection(presetKeys.indexOf(c.preset).coerceAtLeast(0))
        wakeCheck.isChecked = c.wakeEnabled
        wakeHint.visibility = if (c.wakeEnabled) View.VISIBLE else View.GONE
        autoStartCheck.isChecked = c.autoStart
        bubbleCheck.isChecked = c.bubble
        if (wakeNameInput.text.isNullOrBlank()) {
            wakeNameInput.setText(c.wakeName)
        }
        val spriteIndex = PetConfig.SPRITE_SIZES.indexOfFirst { it.first == c.spriteSize }
        spriteSpinner.setSelection(spriteIndex.coerceAtLeast(0))
        val outfitIndex = PetConfig.OUTFITS.indexOfFirst { it.first == c.outfit }
        outfitSpinner.setSelection(outfitIndex.coerceAtLeast(0))
        // 没有使用情况授权时 home 模式不生效，文字照实写
        displayModeValue.text = if (c.displayMode == "home" && !UsageAccess.granted(this))
            "一直显示（授权后生效）"
        else if (c.displayMode == "home") "在桌面时出现" else "一直显示"
        // At zero the count is left empty rather than showing "0".
        historyCount.text = PetHistory.all(this).size.let { if (it > 0) "$it 条" else "" }
        sessionLabel?.text = if (PetSettings.chatSession(this).isBlank()) "会话：接着上次" else "会话：新开"
        // 进控台就把麦克风权限补上：大肥鱼靠麦克风听人说话。
        // 只问一次，不在每次回 App 时刷屏
        val askPrefs = getSharedPreferences("pet_prefs", MODE_PRIVATE)
        if (!granted(Manifest.permission.RECORD_AUDIO) &&
            !askPrefs.getBoolean("mic_asked", false)) {
            askPrefs.edit().putBoolean("mic_asked", true).apply()
            askMic()
        }

        // 状态点：绑了且连上=强调色，否则灰
        statusDot.background = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            setColor(getColor(
                if (c.ready && connected == true) R.color.pet_accent else R.color.pet_line
            ))
        }
        val scanBtn = findViewById<Button>(R.id.scanBtn)
        val launchBtn = findViewById<View>(R.id.launchBtn)
        // 绑了=只露启动按钮；没绑=说明+扫码
        if (!c.ready) {
            // Unbound: the host line becomes a scan prompt, and only the scan button shows.
            statusTitle.text = "${PetSettings.load(this).wakeName} · 未绑定"
            statusHost.visibility = View.VISIBLE
            statusHost.text = "扫码绑定"
            scanBtn.visibility = View.VISIBLE
            launchBtn.visibility = View.GONE
        } else {
            statusHost.visibility = View.GONE
            scanBtn.visibility = View.GONE
            launchBtn.visibility = View.VISIBLE
            val name = c.wakeName
            // The three connection states map to three labels; null means nothing has been probed
            // since the last change.
            statusTitle.text = when (connected) {
                true -> "$name · 已连接"
                false -> "$name · 未连接"
                null -> "$name · 已配置"
            }
            // 已绑定：拿缓存标题渲染（有则显示）→ 异步纠正旧值
            setProjectTitle(PetSettings.pinnedTitle(this), animate = false)
            correctProjectTitleAsync()
        }
        refreshPerms()
    }

    /** 复制到剪贴板并提示；失败也给个说法。 */
    private fun copyToClipboard(text: String, toastMsg: String) {
        // A failure to reach the clipboard is reported with a toast instead of throwing.
        try {
            val cm = getSystemService(android.content.ClipboardManager::class.java)
            cm.setPrimaryClip(android.content.ClipData.newPlainText("大肥鱼宿主", text))
            toast(toastMsg)
        } catch (_: Exception) {
            toast("复制失败")
        }
    }

    /** 探一下连接状态：只读接口，失败=false。进页面/保存后各打一次。 */
    private fun probeState() {
        // Skipped when unbound or when a probe is already running. The config is snapshotted here,
        // so an edit made mid-probe is checked by the next probe.
        val c = PetSettings.load(this)
        if (!c.ready || probing) return
        probing = true
        Thread {
            // 第一次没通就隔 1.2 秒再试一次
            var r = false
            // At most two attempts. For example, if the first fails and the second succeeds, r
            // becomes true after about 1.2 s plus two request times. An interrupt during the wait
            // stops retrying with r still false.
            for (attempt in 0..1) {
                r = try { PetClient { c }.state().ok } catch (_: Exception) { false }
                if (r || attempt == 1) break
                try { Thread.sleep(1200) } catch (_: InterruptedException) { break }
            }
            // 连上了就顺手校正缓存的项目名
            if (r) try {
                val pinnedTitle = PetClient { c }.workspaces().json
                    ?.optJSONObject("pinned")?.optString("title").orEmpty()
                if (pinnedTitle.isNotBlank()) PetSettings.savePinnedTitle(this, pinnedTitle)
            } catch (_: Exception) {}
            // probing is cleared, connected is set and the screen is redrawn together on the UI
            // thread, so the status card never shows a half-updated state.
            runOnUiThread { probing = false; connected = r; refreshStatus() }
        }.start()
    }

    /**
     * Unbound users also see the settings section, where the paste-link path lives.
     */
    private fun startScan() {
        // 当前没绑：设置面板自动展开
        if (!PetSettings.load(this).ready) {
            expand(settingsBody, settingsArrow)
        }
        // 扫码页打不开时提示改用粘贴链接
        try {
            startActivityForResult(Intent(this, ScanActivity::class.java), REQ_SCAN)
        } catch (e: Exception) {
            toast("打不开扫码页：${e.javaClass.simpleName}，可用粘贴链接")
        }
    }

    /**
     * The scan screen has already persisted the new binding; this only reloads the address and
     * marks the connection optimistically, then probes to confirm it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_SCAN && resultCode == RESULT_OK) {
            toast("已绑定 · 大肥鱼在线")
            hostInput.setText(PetSettings.load(this).baseUrl)
            connected = true   // 刚扫码绑定成功，先当已连上
            refreshStatus()
            probeState()
        }
    }

    /**
     * 保存设置。地址栏里粘的若是扫码链接，就按配对链接解析出地址和令牌；
     * 否则令牌沿用已存的。
     */
    private fun save() {
        val c = PetSettings.load(this)
        // 粘扫码链接 + 保存 → 相当于扫码绑定
        val pasted = hostInput.text.toString().trim()
        // Treated as a pairing link only when it contains a scheme separator and a `k=` or
        // `token=` parameter. Anything else is a plain address.
        val pairing = if (pasted.contains("://") && (pasted.contains("k=") || pasted.contains("token="))) {
            PetConfig.parsePairPayload(pasted, c.baseUrl)
        } else null
        // Host resolution order: host from the pairing link, then the stored address if the field
        // is blank, then the normalized typed address. A blank result means normalizeBase rejected
        // the address, and the save stops there.
        val host: String = pairing?.first
            ?: if (pasted.isBlank()) c.baseUrl else PetSettings.normalizeBase(pasted)
        if (host.isBlank()) {
            toast("地址无效：公网必须 https://，只有本机/局域网可用 http://")
            return
        }
        // A blank token from the link falls back to the stored token; if that is blank too, the
        // save stops.
        val token: String = pairing?.second?.takeIf { it.isNotBlank() } ?: c.token
        if (token.isBlank()) { toast("请填访问令牌"); return }
        // The clamp guards against position -1 (nothing selected): for example, -1 becomes 0, the
        // first preset.
        val preset = presetKeys[presetSpinner.selectedItemPosition.coerceIn(0, presetKeys.size - 1)]
        val wake = wakeCheck.isChecked
        val auto = autoStartCheck.isChecked
        val bub = bubbleCheck.isChecked
        val wName = PetConfig.cleanWakeName(wakeNameInput.text.toString())
        // Unknown sprite positions fall back to DEFAULT_SPRITE, and unknown outfit positions fall
        // back to the empty key.
        val spriteSize = PetConfig.SPRITE_SIZES.getOrNull(spriteSpinner.selectedItemPosition)?.first ?: PetConfig.DEFAULT_SPRITE
        val outfit = PetConfig.OUTFITS.getOrNull(outfitSpinner.selectedItemPosition)?.first ?: ""
        // The display mode is copied from the stored config, because this form has no control for
        // it.
        val saved = PetConfig(host, token, preset, wake, auto, bub, wName, spriteSize, outfit, c.displayMode)
        PetSettings.save(this, saved)
        // Shows the cleaned wake name, so the user sees what was actually saved.
        wakeNameInput.setText(saved.wakeName)
        hostInput.setText(host)
        connected = null    // 配置一变，旧判定作废，先晾着等探
        toast("已保存")
        refreshStatus()
        probeState()
        // Unlike petWindow, this does not check FloatingPetService.alive before sending REFRESH.
        notifyPetService()
    }
    private fun notifyPetService() {
        try {
            startService(Intent(this, FloatingPetService::class.java)
                .setAction("com.tellalor.pet.action.REFRESH"))
        } catch (e: Exception) {
            // 气泡服务起不来就忽略，下次启动会读新值
        }
    }

    /**
     * 显示方式：一直显示 vs 在桌面时出现。
     * home 模式要「使用情况」权限——没授权就先跳设置页，回来再补上。
     */
    private fun pickDisplayMode() {
        // The current mode is pre-checked, and an unknown stored mode falls back to the first
        // entry.
        val current = PetSettings.load(this)
        val labels = PetConfig.DISPLAY_MODES.map { it.second }.toTypedArray<CharSequence>()
        val checked = PetConfig.DISPLAY_MODES.indexOfFirst { it.first == current.displayMode }
            .coerceAtLeast(0)
        android.app.AlertDialog.Builder(this)
            .setTitle("显示方式")
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                dialog.dismiss()
                val mode = PetConfig.DISPLAY_MODES[which].first
                // Without usage access, the choice is parked in pendingDisplayMode and the
                // settings page opens; onResume applies it if access was granted.
                if (mode == "home" && !UsageAccess.granted(this)) {
                    pendingDisplayMode = mode
                    UsageAccess.open(this)
                    return@setSingleChoiceItems
                }
                // Picking the mode already stored does nothing.
                if (mode == current.displayMode) return@setSingleChoiceItems
                applyDisplayMode(mode)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 换模式直接存下并通知气泡服务；不动会话/绑定。 */
    private fun applyDisplayMode(mode: String) {
        // Only the display mode is changed in the stored config; everything else is copied
        // unchanged.
        val cur = PetSettings.load(this)
        PetSettings.save(this, cur.copy(displayMode = mode))
        refreshStatus()
        notifyPetService()
    }

    /** 打开对话记录页。 */
    private fun openHistory() {
        // A failure to open the screen is reported with its exception class name.
        try {
            startActivity(Intent(this, HistoryActivity::class.java))
        } catch (e: Exception) {
            toast("打不开对话记录：${e.javaClass.simpleName}")
        }
    }

    /**
     * 在浏览器里打开宿主的控台页。
     * 只认 https；明文 http 只放行本机调试地址。没有浏览器或打不开时把地址复制到剪贴板。
     */
    private fun openGui() {
        // Validation order: empty address, then parse failure, then missing host name. Each stops
        // with a toast.
        val raw = PetSettings.load(this).baseUrl.trim()
        if (raw.isEmpty()) {
            toast("先在上面填宿主地址，或扫码绑定")
            return
        }
        val host = try { Uri.parse(raw) } catch (e: Exception) {
            toast("地址解析失败：${e.javaClass.simpleName}")
            return
        }
        if (host.host.isNullOrBlank()) {
            toast("地址里没有主机名")
            return
        }
        // A missing scheme is treated as https. Plain http is allowed only for loopback, emulator
        // and `.local` hosts.
        val proto = host.scheme?.lowercase() ?: "https"
        val localLoop = host.host == "localhost" || host.host == "127.0.0.1" ||
            host.host == "10.0.2.2" || host.host.endsWith(".local")
        if (proto != "https" && !localLoop) {
            toast("明文 http 只给本机调试；换成 https 再开")
            return
        }
        // Only scheme and authority are kept, with the path forced to "/". For example, a stored
        // address with a sub-path and a port opens the root page at that port.
        val url = Uri.Builder()
            .scheme(proto).authority(host.authority).path("/").build()
        val intent = Intent(Intent.ACTION_VIEW, url)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When nothing can handle the view intent, the URL is copied instead of launching.
        if (intent.resolveActivity(packageManager) == null) {
            copyToClipboard(url.toString(), "没有浏览器，已复制 GUI 地址")
            return
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            copyToClipboard(url.toString(), "打不开浏览器，已复制地址")
        }
    }

    /** 语音识别体检：把"为啥录不到"变成当场能看的数字。每项独立 try，一项崩不影响它项。 */
    private fun asrDiagLines(): String {
        // Three independent probes, each with its own try, so one failure cannot hide the others'
        // results.
        var recognitionAvailable = false
        try { recognitionAvailable = android.speech.SpeechRecognizer.isRecognitionAvailable(this) } catch (_: Exception) {}
        var hasRecog = "?"
        try {
            // The recognizer is created only to see whether the factory returns one, and is
            // destroyed immediately.
            val r = android.speech.SpeechRecognizer.createSpeechRecognizer(this)
            hasRecog = if (r != null) { try { r.destroy() } catch (_: Exception) {}; "非 null" } else "null"
        } catch (e: Exception) { hasRecog = "抛异常 ${e.javaClass.simpleName}" }
        // -1 marks a failed query, which is printed as a query error rather than a count.
        var acts = -1
        try {
            acts = packageManager.queryIntentActivities(
                Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size
        } catch (_: Exception) {}
        // Recognition is counted available only when all three probes pass. For example, true, a
        // non-null recognizer and 0 matching activities still appends the unavailable message.
        val avail = recognitionAvailable && hasRecog == "非 null" && acts > 0
        return buildString {
            append("系统识别 isRecognitionAvailable: $recognitionAvailable\n")
            append("createSpeechRecognizer: $hasRecog\n")
            append("RECOGNIZE_SPEECH 命中 Activity: ${if (acts < 0) "查询异常" else "$acts 个"}\n")
            if (!avail) append("→ $asrUnavailableMsg\n")
        }
    }

    /**
     * This is a property initializer, so it is already set by the time asrDiagLines reads it.
     */
    private val asrUnavailableMsg =
        "这台机器没有可用的系统识别，请改用「服务端识别」（未上线）" +
        "或安装语音服务；现在可以在「更多 → 文字通道」里直接对话。"

    /** 自检：本地各项当场报数，已绑定再补一行联网结果。 */
    private fun runSelfCheck() {
        // Local lines are written synchronously. The network result is appended later by a worker
        // thread, and only when the config is ready.
        expand(moreBody, moreArrow)   // 自检是排障入口，别让人去找
        val c = PetSettings.load(this)
        // 本地信息先写出来，网络结果再补一行
        report.text = buildString {
            append("宿主: ${c.baseUrl.ifBlank { "(未设置)" }}\n")
            append("令牌: ${PetSettings.maskedToken(c.token)}\n")
            append("音色: ${c.preset}\n")
            append(asrDiagLines())
            val wv = android.webkit.WebView.getCurrentWebViewPackage()?.packageName ?: "无"
            append("WebView: $wv\n")
            append("悬浮窗: ${if (Settings.canDrawOverlays(this@MainActivity)) "已授权" else "未授权"}\n")
            append("麦克风: ${if (granted(Manifest.permission.RECORD_AUDIO)) "已授权" else "未授权"}\n")
            append("通知: ${if (notificationsAllowed()) "已允许" else "被关闭（常驻通知不可见）"}\n")
            append("省电策略: ${if (batteryUnrestricted()) "无限制" else "受限（可能被杀）"}\n")
        }
        // 报告顶到视口：这段马上加长，让人滚着看
        report.post { revealInput(report) }
        if (!c.ready) { report.append("\n未配置宿主/令牌，跳过联网测试"); return }
        report.append("\n连接中…")
        // The state reply is summarized as preset count, project count and dispatch target. A
        // blank target prints as the dedicated-session label.
        Thread {
            // 子线程不能碰控件：算好文字再回主线程写
            val line = try {
                val r = PetClient { c }.state()
                if (!r.ok) "HTTP ${r.code} ${r.error()}"
                else {
                    val j = r.json
                    "state OK｜音色 ${j?.optJSONArray("presets")?.length() ?: 0}" +
                        "｜项目 ${j?.optJSONArray("projects")?.length() ?: 0}" +
                        "｜派发目标 ${j?.optString("dispatchTarget").orEmpty().ifBlank { "(专用会话)" }}"
                }
            } catch (e: Exception) { "连接失败: ${e.message ?: e.javaClass.simpleName}" }
            // The text is built off the main thread and appended only inside runOnUiThread.
            runOnUiThread { report.append("\n$line") }
        }.start()
    }

    /** TTS 懒建：第一次要念时才创建，之后复用。 */
    private fun ensureTts(): TtsPlayer {
        // The client and config lambdas reload PetSettings on every call, so a player built once
        // still follows later setting changes.
        val cur = tts
        if (cur != null) return cur
        val player = TtsPlayer(
            this,
            PetClient { PetSettings.load(this) },
            { PetSettings.load(this) },
            { playing ->
                runOnUiThread { replyView?.let { v ->
                    if (playing) v.append("  🔊") }
                }
            },
            { msg ->
                runOnUiThread { replyView?.append("\nTTS 不可用：$msg") }
            }
        )
        tts = player
        return player
    }

    /**
     * 文字通道：键盘打字发出去，边回边念。
     * onAssistant 给的是全文，直接替换显示。
     */
    private fun sendText() {
        // Guards run in order: empty text, not bound, a turn already running. The input is cleared
        // only after all guards pass, so rejected text stays in the field.
        val input = textInput ?: return
        val text = input.text.toString().trim()
        if (text.isBlank()) { toast("先打一句话"); return }
        val c = PetSettings.load(this)
        if (!c.ready) { toast("先扫码绑定，或在「设置」里填宿主和令牌"); return }
        if (textTurn != null) { toast("上一轮还没结束，稍等"); return }
        input.setText("")
        replyView?.text = "我：${text}\n大肥鱼：…"
        val player = ensureTts()
        // Stops any speech left over from the previous turn before the new reply starts enqueuing
        // sentences.
        player.stopAll()
        val turn = PetTurn(
            PetClient { PetSettings.load(this) },
            text,
            object : PetTurn.Callback {
                // Replaces everything from the first "\n[文字]" marker on, so there is only one
                // status line. For example, "A\n[文字] x" with message y becomes "A\n[文字] y".
                override fun onStatus(message: String) {
                    runOnUiThread {
                        report.text = report.text.toString().substringBefore("\n[文字]") + "\n[文字] $message"
                    }
                }
                // fullText is the whole reply so far, so the view is overwritten each time rather
                // than appended to.
                override fun onAssistant(fullText: String, isFinal: Boolean) {
                    runOnUiThread {
                        replyView?.text = "我：${text}\n大肥鱼：${fullText}"
                    }
                }
                override fun onSentence(sentence: String) {
                    player.enqueue(sentence)
                }
                // Removes the status line. If the report held nothing but that line, base is blank
                // and the text is left as it was.
                override fun onDone() {
                    runOnUiThread {
                        textTurn = null
                        // 去掉状态行；去掉后为空就保留原文
                        val base = report.text.toString().substringBefore("\n[文字]")
                        report.text = base.ifBlank { report.text.toString() }
                    }
                }
                override fun onError(message: String) {
                    runOnUiThread {
                        replyView?.text = "我：${text}\n出错：${message}"
                        // 404：会话没了，清掉存的会话号
                        if (message.contains("404")) {
                            PetSettings.clearChatSession(this@MainActivity)
                            sessionLabel?.text = "会话：复用专属（接着上次聊）"
                        }
                        textTurn = null
                    }
                }
                override fun onUser(text: String) { /* 本地已显示 */ }
            },
            PetSettings.chatSession(this)
        )
        // The turn is started before textTurn is assigned. This is fine because every callback
        // that clears textTurn is posted to this UI thread, so it runs after the assignment.
        turn.start()
        textTurn = turn
    }

    /**
     * If the permission is already granted, the status is just refreshed; otherwise a toast
     * explains the request before the dialog appears.
     */
    private fun askMic() {
        if (granted(Manifest.permission.RECORD_AUDIO)) {
            toast("麦克风已授权")
            refreshStatus()
            return
        }
        toast("大肥鱼要靠麦克风听你说话，点「允许」")   // 解释清楚，别让人不敢点允许
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
    }

    // === 更新 ===

    private fun initUpdater() {
        // Idempotent: the updater and the receipt receiver are each created at most once per
        // activity instance.
        if (updater == null) {
            updater = UpdateManager(this, PetClient { PetSettings.load(this) })
        }
        if (installReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val status = intent?.getStringExtra("status").orEmpty()
                val message = intent?.getStringExtra("message").orEmpty()
                if (status == "ok") {
                    // On success the downloaded package is dropped through the updater, or through
                    // PetSettings directly if no updater exists.
                    updater?.dropCache() ?: PetSettings.clearPendingApk(this@MainActivity)
                    updateState.text = "已更新"
                } else if (message.isNotBlank()) {
                    updateState.text = message
                }
                // 无论成败：这次安装已经走完，清掉待装信息并收起更新行
                pendingUpdate = null
                findViewById<LinearLayout>(R.id.updateRow).visibility = View.GONE
            }
        }
        installReceiver = receiver
        val filter = IntentFilter("com.tellalor.pet.UPDATE_RECEIPT")
        // From API 33 a non-exported flag must be passed for a runtime receiver; older versions
        // use the two-argument register call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    /**
     * markChecked runs before the thread starts, so repeated onResume calls inside the auto-check
     * window do not start parallel checks.
     */
    private fun checkUpdate(silent: Boolean) {
        val c = PetSettings.load(this)
        if (!c.ready) return
        initUpdater()
        val u = updater ?: return
        if (silent && !u.shouldAutoCheck()) return
        u.markChecked()
        Thread {
            val info = try { u.check() } catch (_: Exception) { null }
            runOnUiThread {
                // 只认比当前版本新的
                if (info != null && info.versionCode > u.currentVersionCode()) {
                    pendingUpdate = info
                    val row = findViewById<LinearLayout>(R.id.updateRow)
                    findViewById<TextView>(R.id.updateRowText).text = "新版本 ${info.versionName}"
                    row.visibility = View.VISIBLE
                    row.isEnabled = true
                } else {
                    pendingUpdate = null
                    findViewById<LinearLayout>(R.id.updateRow).visibility = View.GONE
                    // 确认没有新版才清缓存
                    if (u.lastCheck == "none") u.dropCache()
                    if (!silent) updateState.text = if (u.lastCheck == "error") "连接失败" else "已是最新"
                }
            }
        }.apply { isDaemon = true; start() }
    }

    /** 安装已下好的包；没有安装未知应用的权限就先带去开。 */
    private fun installCached(file: java.io.File) {
        // Without permission to install unknown apps, the user is sent to grant it; pressing check
        // again later installs the cached package.
        initUpdater()
        val u = updater ?: return
        if (!u.canInstall()) {
            updateState.text = "允许安装未知应用"
            u.openInstallPermission()
            return
        }
        updateState.text = ""
        if (!u.install(file)) updateState.text = "安装失败"
    }

    /**
     * Progress callbacks arrive off the main thread, so each percentage is posted to updateState
     * through runOnUiThread.
     */
    private fun downloadThenInstall(info: UpdateManager.Info) {
        initUpdater()
        val u = updater ?: return
        updateState.text = "下载中…"
        Thread {
            val file = try {
                u.download(info) { pct -> runOnUiThread { updateState.text = "下载中 $pct%" } }
            } catch (_: Exception) { null }
            runOnUiThread {
                if (file == null) { updateState.text = "下载失败"; return@runOnUiThread }
                // 先记下待装包，再去安装
                PetSettings.savePendingApk(this, file.absolutePath, info.versionCode, info.versionName)
                installCached(file)
            }
        }.apply { isDaemon = true; start() }
    }

    /** 新开一个文字会话：拿到新会话号就存下，下一轮 chat 用它。 */
    private fun newChat() {
        // Refused while unbound or while a text turn is running.
        val c = PetSettings.load(this)
        if (!c.ready) { toast("先绑定宿主"); return }
        if (textTurn != null) { toast("上一轮还没结束"); return }
        setProjectTitle(PetSettings.pinnedTitle(this), animate = false)
        sessionLabel?.text = "会话：新开中…"
        Thread {
            val id = try {
                // An exception and a reply without a sessionId both become an empty id, which is
                // reported as a failure.
                PetClient { c }.newSession(true).json?.optString("sessionId").orEmpty()
            } catch (_: Exception) { "" }
            runOnUiThread {
                if (id.isBlank()) {
                    sessionLabel?.text = "会话：新开失败（宿主不在线？）"
                    toast("新开失败")
                    return@runOnUiThread
                }
                PetSettings.saveChatSession(this, id)
                sessionLabel?.text = "会话：新开 · ${id.take(6)}"
                replyView?.text = "已新开一只会话，接下来聊的就是它；想回到原来那只，重开 App 后在设置里清掉即可。"
                toast("已新开一个会话")
            }
        }.apply { isDaemon = true; start() }
    }

    /** 彻底关：气泡服务立刻停 + 自启动开关清掉。 */
    private fun quitAll() {
        // STOP is sent even when the service is not alive. Auto-start is cleared only if it was
        // set, to avoid a needless write.
        try {
            startService(Intent(this, FloatingPetService::class.java)
                .setAction("com.tellalor.pet.action.STOP"))
        } catch (_: Throwable) {}
        val c = PetSettings.load(this)
        if (c.autoStart) PetSettings.save(this, c.copy(autoStart = false))
        autoStartCheck.isChecked = false
        textTurn?.cancel(); textTurn = null
        tts?.stopAll()
        refreshStatus()
        toast("已关闭全部服务（含自启动）")
    }

    // 通知被关时，气泡前台服务的常驻通知看不见
    private fun notificationsAllowed(): Boolean = try {
        getSystemService(NotificationManager::class.java).areNotificationsEnabled()
    } catch (_: Exception) { true }

    private fun batteryUnrestricted(): Boolean = try {
        getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
    } catch (_: Exception) { false }

    /**
     * Last-resort target in every settings chooser below.
     */
    private fun appDetailsIntent() =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))

    /**
     * Explicit component plus a package-name extra for settings screens that expect one.
     */
    private fun vendorPage(pkg: String, activity: String): Intent =
        Intent().setComponent(ComponentName(pkg, activity))
            .putExtra("extra_pkgname", packageName)

    /** 直达系统页；候选按顺序试，首个能开的就用。 */
    private fun openFirst(vararg candidates: Intent): Boolean {
        // Candidates are tried in argument order. One that does not resolve, or whose launch
        // throws, is skipped, and the method returns true on the first successful launch.
        for (intent in candidates) {
            try {
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return true
                }
            } catch (_: Exception) {}
        }
        return false
    }

    /**
     * Most specific first: this app's overlay page, then the general overlay list, then app
     * details.
     */
    private fun openOverlayPermission() {
        if (Settings.canDrawOverlays(this)) { toast("已有悬浮窗权限"); return }
        val ok = openFirst(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")),
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
            appDetailsIntent()
        )
        if (!ok) toast("请在设置里允许大肥鱼显示在其他应用上层")
    }

    /**
     * First the per-app exemption dialog, then the optimization list, then app details.
     */
    private fun openBattery() {
        if (batteryUnrestricted()) { toast("电池已不受限"); return }
        val ok = openFirst(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")),
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            appDetailsIntent()
        )
        if (!ok) toast("请在设置里把大肥鱼设为电池不受限")
    }

    private fun openNotificationSettings() {
        val ok = openFirst(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
            appDetailsIntent()
        )
        if (!ok) toast("请在设置里允许大肥鱼发通知")
    }

    /**
     * Order: the four inline candidates, then every STARTUP_PAGES entry in list order, then app
     * details. The first that resolves and launches wins.
     */
    private fun openAutoStart() {
        // 各家自启动入口不一，逐个候选按顺序试（首个能开就用），最后落到应用详情兜底
        val pages = mutableListOf(
            // MIUI / HyperOS：自启动
            Intent("miui.intent.action.OP_AUTO_START").setPackage("com.miui.securitycenter"),
            vendorPage("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            // MIUI 后台弹出 / 权限编辑器
            Intent("miui.intent.action.OP_BACKGROUND_START_ACTIVITY").setPackage("com.miui.securitycenter"),
            vendorPage("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
        )
        for (page in STARTUP_PAGES) pages.add(vendorPage(page.pkg, page.activity))
        // 兜底：应用详情
        pages.add(appDetailsIntent())
        val ok = openFirst(*pages.toTypedArray())
        if (!ok) {
            toast("请在设置里允许大肥鱼自启动")
        }
    }

    /**
     * `which` follows the items array order: overlay, battery, auto-start, notifications.
     */
    private fun permissionChooser() {
        val items = arrayOf<CharSequence>("悬浮窗权限", "电池不受限", "自启动", "通知")
        android.app.AlertDialog.Builder(this)
            .setTitle("去系统设置授权")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> openOverlayPermission()
                    1 -> openBattery()
                    2 -> openAutoStart()
                    3 -> openNotificationSettings()
                }
            }
            .show()
    }

    /**
     * Each row hides once its own permission is granted; the whole box hides only when both are
     * granted.
     */
    private fun refreshPerms() {
        val overlay = Settings.canDrawOverlays(this)
        val mic = granted(Manifest.permission.RECORD_AUDIO)
        findViewById<TextView>(R.id.permOverlay).visibility = if (overlay) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.permMic).visibility = if (mic) View.GONE else View.VISIBLE
        // 悬浮窗和麦克风都齐了才收起权限区
        findViewById<LinearLayout>(R.id.permBox).visibility =
            if (overlay && mic) View.GONE else View.VISIBLE
    }

    /** 手动检查更新：有则下载安装，没有给明确反馈。 */
    private fun checkNow() {
        // A cached package short-circuits the check and goes straight to installCached.
        if (!PetSettings.load(this).ready) { toast("先扫码绑定"); return }
        initUpdater()
        val u = updater ?: return
        val btn = findViewById<Button>(R.id.checkUpdateBtn)
        // 缓存里已有下好的包 → 直接装，不再走检查
        val cached = u.cachedApk()
        if (cached != null) {
            pendingUpdate = null
            findViewById<LinearLayout>(R.id.updateRow).visibility = View.GONE
            installCached(cached.first)
            return
        }
        // The button is disabled and relabelled for the duration of the check, and restored on the
        // UI thread before the result is handled.
        btn.isEnabled = false; btn.text = "检查中…"
        Thread {
            val info = try { u.check() } catch (_: Throwable) { null }
            runOnUiThread {
                btn.isEnabled = true; btn.text = "检查更新"
                // A null result covers both "no update" and an exception. lastCheck tells them
                // apart: only "none" drops the cache and reports up to date, anything else reports
                // a connection failure.
                if (info == null) {
                    pendingUpdate = null; findViewById<LinearLayout>(R.id.updateRow).visibility = View.GONE
                    // 确认最新才清缓存；连接失败则保留
                    if (u.lastCheck == "none") { u.dropCache(); updateState.text = "已是最新" }
                    else updateState.text = "连接失败"
                } else {
                    // An update found here is downloaded and installed immediately, unlike the
                    // silent check, which only shows the row.
                    pendingUpdate = info
                    findViewById<TextView>(R.id.updateRowText).text = "新版本 ${info.versionName}"
                    findViewById<LinearLayout>(R.id.updateRow).visibility = View.VISIBLE
                    downloadThenInstall(info)
                }
            }
        }.apply { isDaemon = true; start() }
    }

    /**
     * Builds a fresh config keeping the current preset, wake, auto-start, name, sprite and outfit
     * values, then runs the same reset, probe and notify sequence as save().
     */
    private fun applyPair(host: String, tok: String) {
        val c = PetSettings.load(this)
        PetSettings.save(this, PetConfig(host, tok, c.preset, c.wakeEnabled, c.autoStart,
            wakeName = c.wakeName, spriteSize = c.spriteSize, outfit = c.outfit))
        hostInput.setText(host)
        connected = null
        toast("已绑定")
        refreshStatus()
        probeState()
        notifyPetService()
    }

    /**
     * Unbound users get the settings section opened; a missing overlay permission sets
     * awaitingOverlay so onResume finishes the launch after the settings page.
     */
    private fun chatClicked() {
        val c = PetSettings.load(this)
        if (!c.ready) {
            expand(settingsBody, settingsArrow)   // 没绑定：把设置区展开，露出扫码入口
            toast("先扫码绑定，或用「设置」里的宿主 + 令牌")
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            // 留标记：系统设置页回来自动启动
            awaitingOverlay = true
            openOverlayPermission()
            return
        }
        launchPet(askPermissions = true)   // 点击才追权限
    }

    /** 拉起气泡服务。askPermissions=false 时只启动不弹系统权限窗。 */
    private fun launchPet(askPermissions: Boolean) {
        // Re-checks binding and the overlay permission, because this is also reached from onResume
        // and from the permission result.
        if (!PetSettings.load(this).ready) {
            toast("先填好地址和令牌")
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            awaitingOverlay = true
            openOverlayPermission()
            return
        }
        val perms = mutableListOf<String>()
        if (!granted(Manifest.permission.RECORD_AUDIO)) perms += Manifest.permission.RECORD_AUDIO
        // Android 13+ 前台服务的常驻通知需这项权限
        val needNotif = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !granted(Manifest.permission.POST_NOTIFICATIONS)
        // When the microphone is missing, the notification permission rides in the same dialog and
        // the launch waits. For example, on API 33 with neither granted, one request asks for both
        // and pendingLaunch is set.
        if (perms.isNotEmpty() && askPermissions) {
            if (needNotif) perms += Manifest.permission.POST_NOTIFICATIONS
            pendingLaunch = true
            requestPermissions(perms.toTypedArray(), REQ_PERMISSIONS)
            return
        }
        // 麦克风已有：只顺手补通知权限（Android 13+）
        if (needNotif && askPermissions) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF)
        }
        startForegroundService(Intent(this, FloatingPetService::class.java)
            .setAction("com.tellalor.pet.action.START"))
        toast("悬浮窗已启动")
        // Backgrounding the console triggers onPause, which sends SHOW to the newly started
        // service.
        moveTaskToBack(true)   // 拉起就把控台收到后台
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Branches are tested in order, REQ_MIC first, and each returns once matched.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_MIC) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                toast("麦克风已授权")
            else toast("没授权就听不见")
            refreshStatus()
            return
        }
        if (requestCode == REQ_NOTIF) {
            refreshStatus()
            return
        }
        if (requestCode == REQ_PERMISSIONS) {
            // The flag is read and cleared before acting, so the launch is resumed once.
            // askPermissions=false prevents another dialog, and the service starts even if the
            // microphone was denied.
            val hadPending = pendingLaunch
            pendingLaunch = false
            if (hadPending) {
                if (!granted(Manifest.permission.RECORD_AUDIO)) toast("没有麦克风权限")
                launchPet(askPermissions = false)
            }
        }
    }

    /**
     * A plain runtime-permission check with no rationale handling.
     */
    private fun granted(permission: String) =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    // 厂商自启动/后台管理页：包名 + Activity 类名
    private data class VendorPage(val pkg: String, val activity: String)

    /**
     * Request codes passed to requestPermissions and startActivityForResult and matched in the
     * result callbacks.
     */
    companion object {
        private const val REQ_MIC = 42
        private const val REQ_NOTIF = 43
        private const val REQ_PERMISSIONS = 41
        private const val REQ_SCAN = 42

        // Per-vendor settings screens tried in list order by openAutoStart, after its inline
        // candidates; entries that do not resolve on the device are skipped.
        private val STARTUP_PAGES = listOf(
            // 华为 / 荣耀：启动管理
            VendorPage("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            VendorPage("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            VendorPage("com.honor.systemmanager", "com.honor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            VendorPage("com.honor.systemmanager", "com.honor.systemmanager.optimize.process.ProtectActivity"),
            // ColorOS(OPPO/一加)
            VendorPage("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            VendorPage("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            VendorPage("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            // vivo
            VendorPage("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            VendorPage("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            // 三星 / 魅族 / 华硕
            VendorPage("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            VendorPage("com.meizu.safe", "com.meizu.safe.permission.PermMainActivity"),
            VendorPage("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity")
        )
    }
}
