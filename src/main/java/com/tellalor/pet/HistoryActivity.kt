/*
 * Runs a chat screen that rebuilds its message list from local history and sends the user's typed
 * or recorded words as a turn to a remote helper. The reply streams into a temporary row and is
 * spoken sentence by sentence. A bottom sheet lets the user switch projects and sessions. The data
 * path is: send appends to PetHistory and calls reload; PetTurn callbacks replace adapter.live and
 * call reload again; finishTurn then either saves the streamed text or sets an error row. A
 * non-null turn blocks sending, retrying, starting a new chat and recording. Network calls run on
 * daemon threads and post results back with runOnUiThread, and picker results are dropped when
 * pickerLevel has changed meanwhile.
 */
package com.tellalor.pet

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.database.DataSetObserver
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 聊天页 */
class HistoryActivity : Activity() {

  /**
   * Main-thread handler that runs the ticker loop; onDestroy clears every callback still queued on
   * it.
   */
  private val ui = Handler(Looper.getMainLooper())
  /**
   * Holds the history rows plus the in-flight reply text and the error row; a data-set observer
   * registered in onCreate re-pins the list whenever it changes.
   */
  private val adapter = ChatAdapter()
  private val pickerAdapter = PickerAdapter()
  private lateinit var list: ListView
  private lateinit var empty: TextView
  private lateinit var typing: TextView
  private lateinit var runBar: View
  private lateinit var runText: TextView
  private lateinit var runStop: TextView
  private lateinit var input: EditText
  private lateinit var sendBtn: ImageView
  private lateinit var emojiBtn: ImageView
  private lateinit var micBtn: ImageView

  /** 上一条发言；点重试用它重发，不让用户重打一段 */
  private var lastSent = ""

  /**
   * Non-null while a turn is running. sendChat, resendLast, newChat and startHold refuse to start
   * anything while it is set, and finishTurn clears it.
   */
  private var turn: PetTurn? = null
  /**
   * Wall-clock start of the current turn, used by ticker both for the seconds shown and for the 45
   * s no-reply timeout.
   */
  private var turnStart = 0L
  /**
   * Created on the first spoken sentence and kept across turns, so later turns queue into the same
   * player; it is released only in onDestroy.
   */
  private var tts: TtsPlayer? = null
  /**
   * Built in onCreate and nulled in onDestroy; while it is null, bindRich leaves the last pet
   * reply as plain text.
   */
  private var render: ChatRender? = null

  /** 把列表一步步滚到最底，最多 40 步，滚不动就停 */
  private val pinJump = Runnable {
    // A list with zero height has not been laid out yet, so a scroll step of height / 2 would be
    // zero and the loop would spin without moving.
    if (adapter.count == 0 || list.height == 0) return@Runnable
    var guard = 0
    // Each step scrolls half a screen, and the guard caps it at 40 steps; with a 1000 px list that
    // is at most 40 × 500 = 20000 px per run.
    while (guard++ < 40 && list.canScrollVertically(1)) {
      val before = list.firstVisiblePosition
      list.scrollListBy(list.height / 2)
      // Stops early once a step left the first visible row unchanged and there is no room left to
      // scroll.
      if (list.firstVisiblePosition == before && !list.canScrollVertically(1)) break
    }
    Log.i("PetChat", "pin count=${adapter.count} h=${list.height} last=${list.lastVisiblePosition} can=${list.canScrollVertically(1)}")
  }

  /** 每秒刷新一次耗时，本轮结束就不再续 */
  private val ticker = object : Runnable {
    override fun run() {
      // Returning without reposting is what ends the loop once finishTurn has cleared turn.
      if (turn == null) return
      val elapsed = System.currentTimeMillis() - turnStart
      // 45 秒还没有任何回复就放弃本轮
      if (elapsed > 45000L && adapter.live.isBlank()) {
        userStopped = false
        turn?.cancel()
        finishTurn(null)
        return
      }
      // Integer division drops the fraction, e.g. 12345 ms elapsed shows "12 s".
      runText.text = "处理中 ${elapsed / 1000} s"
      // Reposts itself every second; finishTurn removes the pending post, so the loop also ends
      // there.
      ui.postDelayed(this, 1000)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_history)

    list = findViewById(R.id.historyList)
    // 把系统栏的高度让给根布局
    findViewById<View>(R.id.historyRoot).setOnApplyWindowInsetsListener { v, insets ->
      @Suppress("DEPRECATION")
      v.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
      // Returns the insets unconsumed, so child views still receive them.
      insets
    }
    empty = findViewById(R.id.historyEmpty)
    typing = findViewById(R.id.chatTyping)
    runBar = findViewById(R.id.chatRun)
    runText = findViewById(R.id.chatRunText)
    runStop = findViewById(R.id.chatStop)
    input = findViewById(R.id.chatInput)
    sendBtn = findViewById(R.id.chatSend)
    emojiBtn = findViewById(R.id.chatEmoji)
    micBtn = findViewById(R.id.chatMic)
    projectBtn = findViewById(R.id.historyProject)
    sessionsBtn = findViewById(R.id.historySessions)
    pickerScrim = findViewById(R.id.pickerScrim)
    pickerSheet = findViewById(R.id.pickerSheet)
    pickerBack = findViewById(R.id.pickerBack)
    pickerTitle = findViewById(R.id.pickerTitle)
    pickerList = findViewById(R.id.pickerList)
    pickerClose = findViewById(R.id.pickerClose)
    list.adapter = adapter
    // Every notifyDataSetChanged, including the one fired when a rich render finishes, pins the
    // list back to the bottom.
    adapter.registerDataSetObserver(object : DataSetObserver() {
      override fun onChanged() {
        scrollToBottom()
      }
    })
    pickerList.adapter = pickerAdapter
    // 不画分隔线
    list.dividerHeight = 0

    findViewById<View>(R.id.historyBack).setOnClickListener { finish() }
    // The header button opens the picker at level 1 (projects) and the sessions icon opens it at
    // level 2.
    projectBtn.setOnClickListener { openPicker(1) }
    sessionsBtn.setOnClickListener { openPicker(2) }
    findViewById<View>(R.id.historyNew).setOnClickListener { newChat() }
    pickerClose.setOnClickListener { closePicker() }
    pickerScrim.setOnClickListener { closePicker() }
    pickerBack.setOnClickListener {
      // Back steps from the session level up to the project level, and from the project level it
      // closes the sheet.
      if (pickerLevel == 2) openPicker(1) else closePicker()
    }
    pickerList.setOnItemClickListener { _, _, pos, _ -> onPickerPick(pos) }
    sendBtn.setOnClickListener { sendChat() }
    emojiBtn.setOnClickListener { showEmojiPicker() }
    runStop.setOnClickListener { stopTurn() }
    // Both the keyboard's send action and an Enter key-down send the message; returning go
    // consumes only those events.
    input.setOnEditorActionListener { _, actionId, event ->
      val go = actionId == EditorInfo.IME_ACTION_SEND || (event != null &&
        event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
      if (go) sendChat()
      go
    }
    // 按住说话：按下起录，松手转写，识别出的字直接发出
    micBtn.setOnTouchListener { v, e ->
      when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          micDown = true
          startHold()
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          micDown = false
          finishHold()
          v.performClick()
        }
      }
      // Consuming every touch keeps the button receiving the up event after the down; performClick
      // above keeps click semantics for accessibility.
      true
    }
    // The error row falls back to resending the last message when it has no specific action.
    adapter.onRetry = { resendLast() }
    // Settings are read through the lambda each time the renderer needs them, not once here.
    render = ChatRender(this) { PetSettings.load(this) }

    refreshHeader()
    reload()
  }

  override fun onResume() {
    super.onResume()
    refreshHeader()
    reload()
  }

  override fun onPause() {
    super.onPause()
    // 离开页面时停掉录音，免得麦克风一直被占着
    micDown = false
    // Stops the recorder only while it is recording and swallows any error from stop.
    recorder?.takeIf { it.isRecording }?.run { runCatching { stop() } }
    // Leaving the page cancels a running turn as a user stop, so any partial reply already
    // streamed is saved to history.
    stopTurn()
  }

  override fun onDestroy() {
    // Drops the ticker and anything else still queued on ui before the players are released.
    ui.removeCallbacksAndMessages(null)
    runCatching { tts?.release() }
    tts = null
    runCatching { render?.release() }
    render = null
    super.onDestroy()
  }

  /** 抽屉开着先收它，再按才退出 */
  @Deprecated("BackHandler")
  override fun onBackPressed() {
    // While the sheet is open, Back navigates inside it first, matching the sheet's own back
    // button.
    if (pickerSheet.visibility == View.VISIBLE) {
      if (pickerLevel == 2) openPicker(1) else closePicker()
      return
    }
    super.onBackPressed()
  }

  /** 标题给已选项目名；没有才叫“项目” */
  private fun refreshHeader() {
    // The pinned title is updated by loadProjects, syncPickerProject and pickProject; this only
    // reads the stored value.
    val title = PetSettings.pinnedTitle(this)
    projectBtn.text = if (title.isBlank()) "项目" else title
  }

  /** 从本地历史重建列表；只有最后一条宠物回复走富文本 */
  private fun reload() {
    val all = PetHistory.all(this)
    var lastPet = -1
    // Scans from the end for the last pet reply, e.g. [me, pet, me, pet, me] gives lastPet = 3, so
    // only index 3 gets the rich renderer.
    for (i in all.indices.reversed()) if (!all[i].isMe) { lastPet = i; break }
    val rows = all.mapIndexed { i, turn ->
      if (turn.isMe) ChatRow.Me(turn.text) else ChatRow.Pet(turn.text, i == lastPet)
    }.toMutableList()
    // The live row is added after the history so the in-flight reply appears last; it is never
    // written to PetHistory here.
    val live = getLiveText()
    if (live.isNotBlank()) rows.add(ChatRow.Live(live))
    adapter.rows = rows
    adapter.notifyDataSetChanged()
    // The empty hint depends only on rows, so an error row alone still shows the hint.
    empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    scrollToBottom()
  }

  /** 滚到底。行高可能在渲染后才变，所以隔几段时间再补滚几次 */
  private fun scrollToBottom() {
    if (adapter.count == 0) return
    // Removing first drops every pending pinJump, including the delayed ones, so each call
    // restarts the schedule instead of stacking more.
    list.removeCallbacks(pinJump)
    list.post(pinJump)
    // Runs once now and again at 0.15 s to 4 s later, catching rows whose height grows after
    // layout, such as a rich reply that finishes rendering.
    for (delay in longArrayOf(150, 400, 900, 1600, 2600, 4000)) {
      list.postDelayed(pinJump, delay)
    }
  }

  /** 弹表情面板：先收掉键盘，等收稳了再定位 */
  private fun showEmojiPicker() {
    // The keyboard is hidden first; the 120 ms delay lets the layout settle before the emoji
    // button's screen position is read.
    getSystemService(InputMethodManager::class.java)
      .hideSoftInputFromWindow(input.windowToken, 0)
    input.postDelayed({ placeEmojiPicker() }, 120)
  }

  private fun placeEmojiPicker() {
    // The activity can finish during the 120 ms delay, and showing a popup then would attach to a
    // dead window.
    if (isFinishing || isDestroyed) return
    val panel = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundResource(R.drawable.bg_emoji_sheet)
      setPadding(dp(10), dp(10), dp(10), dp(10))
      // Eight per row, so the 24 entries in EMOJIS make three rows.
      val perRow = 8
      val grid = GridLayout(this@HistoryActivity).apply { columnCount = perRow }
      EMOJIS.forEach { e ->
        grid.addView(TextView(this@HistoryActivity).apply {
          text = e
          textSize = 22f
          gravity = Gravity.CENTER
          setPadding(dp(6), dp(8), dp(6), dp(8))
          setOnClickListener { insertEmoji(e) }
        }, GridLayout.LayoutParams().apply {
          // Zero width with column weight 1 splits the grid width evenly across the eight columns.
          width = 0
          columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
        })
      }
      addView(grid)
    }
    // Width is 8 × 40dp + 20dp = 340dp, capped at the screen width minus 24dp on narrow screens.
    val w = minOf(dp(40) * 8 + dp(20), resources.displayMetrics.widthPixels - dp(24))
    // The popup is focusable, and the transparent background lets a touch outside dismiss it.
    val win = PopupWindow(panel, w, WindowManager.LayoutParams.WRAP_CONTENT, true).apply {
      isOutsideTouchable = true
      setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    // The panel is measured before it is shown so its height is known for placing it above the
    // button.
    panel.measure(
      View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
    )
    val loc = IntArray(2)
    emojiBtn.getLocationOnScreen(loc)
    // Places the panel 8dp above the emoji button but never higher than 64dp from the top; e.g.
    // button at y=1800 px with a 400 px panel and density 3 gives 1800 − 400 − 24 = 1376.
    val y = (loc[1] - panel.measuredHeight - dp(8)).coerceAtLeast(dp(64))
    win.showAtLocation(findViewById<View>(R.id.historyRoot), Gravity.NO_GRAVITY, dp(12), y)
  }

  private fun insertEmoji(e: String) {
    // A missing selection reports −1, so it is clamped to 0. Ordering a and b handles backward
    // selections, and replace either overwrites the selected text or inserts at the caret.
    val start = input.selectionStart.coerceAtLeast(0)
    val end = input.selectionEnd.coerceAtLeast(0)
    val a = minOf(start, end)
    val b = maxOf(start, end)
    input.text?.replace(a, b, e)
    // The caret moves past the inserted text; length counts UTF-16 units, so "❤️" moves it by 2.
    input.setSelection(a + e.length)
  }

  // 按住说话
  private var recorder: VoiceRecorder? = null
  /**
   * Written by the touch handler and by onPause.
   */
  @Volatile private var micDown = false
  /**
   * True while a recording is in progress. finishHold can be reached from both ACTION_UP and
   * onAutoStop, and this flag makes the second call return early.
   */
  private var micBusy = false

  private fun sendChat() {
    // Surrounding spaces are trimmed; blank input is ignored without a toast.
    val text = input.text?.toString()?.trim() ?: ""
    if (text.isBlank()) return
    if (turn != null) {
      toast("上一轮还没结束")
      return
    }
    // The box is cleared only after the busy check, so text typed during a running turn stays in
    // place.
    input.setText("")
    send(text)
  }

  /** 重试：重发上一条 */
  private fun resendLast() {
    if (lastSent.isBlank()) return
    // The error row is cleared even when a turn is running, but the resend itself happens only
    // when idle.
    adapter.error = ""
    adapter.errorAction = null
    if (turn != null) return
    send(lastSent)
  }

  private fun send(text: String) {
    // Order matters: clear the old error and live text, stamp the start time, store the user's
    // words, then reload so they appear before the turn begins.
    lastSent = text
    adapter.error = ""
    adapter.errorAction = null
    adapter.live = ""
    turnStart = System.currentTimeMillis()
    PetHistory.append(this, "me", text)
    reload()
    typing.visibility = View.VISIBLE
    runBar.visibility = View.VISIBLE
    runText.text = "处理中 0 s"
    // Posted right away, so the bar shows 0 s and then counts up each second.
    ui.post(ticker)
    // A new client per turn; it reads settings through the lambda when it needs them.
    val client = PetClient { PetSettings.load(this) }
    val t = PetTurn(client, text, object : PetTurn.Callback {
      // Status text shows until the next ticker tick overwrites it with the elapsed time.
      override fun onStatus(text: String) { runText.text = text }
      // The user's words were already appended in send, so the echo is ignored.
      override fun onUser(text: String) {}
      /** 流式回复只显示在临时行里，本轮结束才存进历史 */
      override fun onAssistant(fullText: String, isFinal: Boolean) {
        // fullText is the whole reply so far, so live is replaced each time rather than appended,
        // and reload rebuilds every row.
        adapter.live = fullText
        reload()
      }
      /** 逐句交给 TTS 播放 */
      override fun onSentence(sentence: String) {
        val config = PetSettings.load(this@HistoryActivity)
        // Built on the first sentence and reused after that; enqueue queues each sentence for
        // playback.
        val t = tts ?: TtsPlayer(this@HistoryActivity, client = client,
          config = { config },
          onSpeaking = { }, onError = { }, onDrained = { }).also { tts = it }
        t.enqueue(sentence)
      }
      override fun onDone() { finishTurn(null) }
      override fun onError(message: String) { finishTurn(message) }
    }, PetSettings.chatSession(this))
    turn = t
    t.start()
  }

  /** 用户主动停掉本轮时为 true */
  private var userStopped = false

  /** 本轮结束：临时回复存进历史；没收到回复就给出重试 */
  private fun finishTurn(error: String?) {
    // The ticker stops first and turn is cleared, which lets send, new chat and recording run
    // again.
    ui.removeCallbacks(ticker)
    turn = null
    typing.visibility = View.GONE
    runBar.visibility = View.GONE
    // The streamed text is taken before clearing, so the reload below shows no live row.
    val streamed = adapter.live
    adapter.live = ""
    // 连接类错误给出重新扫码的入口
    val needLink = error?.let {
      it.contains("连不上") || it.contains("超时") || it.contains("断开")
    } == true
    // Cases: no error with text saves the reply; no error, nothing received and no user stop (e.g.
    // the 45 s timeout) offers a retry; a connection message offers rescanning; anything else,
    // including a user stop with nothing received, offers a retry.
    when {
      error == null && streamed.isNotBlank() -> PetHistory.append(this, "pet", streamed)
      error == null && !userStopped -> showRetry("没收到回复，重试", null)
      needLink -> showRetry("连不上电脑，重新扫码") { startScan() }
      else -> showRetry("没收到回复，重试", null)
    }
    reload()
    // Reset after use so the next turn starts as not stopped.
    userStopped = false
  }

  private fun showRetry(text: String, action: (() -> Unit)?) {
    // These only set state; the row appears when the caller next reloads, as finishTurn does.
    adapter.error = text
    adapter.errorAction = action
  }

  /** 打开扫码页重新连接 */
  @Suppress("DEPRECATION")
  private fun startScan() {
    try {
      // The result comes back in onActivityResult under REQ_SCAN.
      startActivityForResult(Intent(this, ScanActivity::class.java), REQ_SCAN)
    } catch (e: Exception) {
      toast("打不开扫码页：${e.javaClass.simpleName}，可用粘贴链接")
    }
  }

  @Suppress("DEPRECATION")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // 接回来了
    if (requestCode == REQ_SCAN && resultCode == RESULT_OK) {
      adapter.error = ""
      adapter.errorAction = null
      reload()
    }
  }

  /** 用户主动停止本轮；已收到的部分仍会存下 */
  private fun stopTurn() {
    // With no running turn, this does nothing.
    val t = turn ?: return
    // Must be set before cancel and finishTurn so finishTurn takes the user-stop path.
    userStopped = true
    t.cancel()
    finishTurn(null)
  }

  /** 开新会话，成功后清空本地历史 */
  private fun newChat() {
    if (turn != null) { toast("上一轮还没结束"); return }
    refreshHeader()
    val client = PetClient { PetSettings.load(this) }
    Thread({
      // Any exception, a missing body or a missing field gives an empty id, which is reported as
      // failure.
      val sid = try { client.newSession(true).json?.optString("sessionId") } catch (_: Exception) { null }.orEmpty()
      runOnUiThread {
        // On success the new session id is stored and local history and live text are wiped, so
        // the list starts empty.
        if (sid.isNotBlank()) { PetSettings.saveChatSession(this, sid); PetHistory.clear(this); setLiveText(""); reload(); toast("新对话已开") }
        else toast("新对话没开成")
      }
    }, "pet-newchat").apply { isDaemon = true }.start()
  }

  /** 项目 / 会话选择面板 */
  private lateinit var projectBtn: TextView
  private lateinit var sessionsBtn: ImageView
  private lateinit var pickerSheet: View
  private lateinit var pickerScrim: View
  private lateinit var pickerBack: ImageView
  private lateinit var pickerTitle: TextView
  private lateinit var pickerList: ListView
  private lateinit var pickerClose: ImageView

  /** 1 项目；2 会话 */
  private var pickerLevel = 1
  /**
   * Last fetched project and session lists; pickerRows is what PickerAdapter actually shows.
   */
  private var projects: List<Ws> = emptyList()
  private var sessions: List<Sess> = emptyList()
  private var pickerProject = ""
  private val pickerRows = mutableListOf<PickerRow>()
  /**
   * Set only while projects load; onPickerPick ignores taps during that time.
   */
  private var pickerLoading = false

  private fun openPicker(level: Int) {
    // Rows are cleared first so the other level's rows never show while this level loads.
    pickerLevel = level
    pickerSheet.visibility = View.VISIBLE
    pickerScrim.visibility = View.VISIBLE
    pickerRows.clear()
    pickerAdapter.notifyDataSetChanged()
    if (level == 1) {
      pickerBack.visibility = View.GONE
      pickerTitle.text = "项目"
      loadProjects()
    } else {
      pickerBack.visibility = View.VISIBLE
      // The title falls back from the chosen project to the pinned title, then to "会话".
      val p = pickerProject.ifBlank { PetSettings.pinnedTitle(this) }
      pickerTitle.text = p.ifBlank { "会话" }
      syncPickerProject()
    }
  }

  private fun closePicker() {
    pickerSheet.visibility = View.GONE
    pickerScrim.visibility = View.GONE
  }

  /** 从电脑拉项目列表；新建项目只能在电脑上做 */
  private fun loadProjects() {
    // A single header row stands in as a loading placeholder until the thread posts results.
    pickerLoading = true
    pickerRows.clear()
    pickerRows.add(PickerRow.Head("载入中"))
    pickerAdapter.notifyDataSetChanged()
    val client = PetClient { PetSettings.load(this) }
    Thread({
      val r = try { client.workspaces() } catch (_: Exception) { null }
      val list = mutableListOf<Ws>()
      r?.json?.optJSONArray("workspaces")?.let { arr ->
        for (i in 0 until arr.length()) {
          val o = arr.optJSONObject(i) ?: continue
          // Projects without a title are labelled by their path.
          list.add(Ws(o.optString("id"), o.optString("title").ifBlank { o.optString("path") }, o.optString("path"), o.optBoolean("pinned")))
        }
      }
      // A pinned title from the server overwrites the stored one and refreshes the header, even if
      // the user has left this level.
      val pinned = r?.json?.optJSONObject("pinned")?.optString("title").orEmpty()
      runOnUiThread {
        pickerLoading = false
        projects = list
        if (pinned.isNotBlank()) {
          PetSettings.savePinnedTitle(this, pinned)
          refreshHeader()
        }
        // 已经换到会话层：这份项目列表不再显示
        if (pickerLevel != 1) return@runOnUiThread
        pickerRows.clear()
        if (list.isEmpty()) pickerRows.add(PickerRow.Head("没有项目"))
        else list.forEach { pickerRows.add(PickerRow.Proj(it)) }
        // The new-project row is always added last, even when the list is empty.
        pickerRows.add(PickerRow.Action("新建项目"))
        pickerAdapter.notifyDataSetChanged()
      }
    }, "pet-projects").apply { isDaemon = true }.start()
  }

  /** 向电脑查询当前置顶项目，再加载它的会话 */
  private fun syncPickerProject() {
    val client = PetClient { PetSettings.load(this) }
    Thread({
      val r = try { client.workspaces() } catch (_: Exception) { null }
      val pinnedObj = r?.json?.optJSONObject("pinned")
      // The pinned id becomes the workspace filter for loadSessions.
      val id = pinnedObj?.optString("id").orEmpty()
      val title = pinnedObj?.optString("title").orEmpty()
      runOnUiThread {
        // 已经退回项目层时不再改标题、不再拉会话
        if (isFinishing || isDestroyed || pickerLevel != 2) return@runOnUiThread
        // If the server returns no id, the previously chosen project id is kept.
        if (id.isNotBlank()) pickerProjectId = id
        if (title.isNotBlank()) {
          pickerProject = title
          PetSettings.savePinnedTitle(this, title)
          refreshHeader()
        }
        pickerTitle.text = pickerProject.ifBlank { "会话" }
        loadSessions()
      }
    }, "pet-picker-project").apply { isDaemon = true }.start()
  }

  private var pickerProjectId = ""

  /** 按当前项目拉会话列表，新的在前 */
  private fun loadSessions() {
    pickerRows.clear()
    pickerRows.add(PickerRow.Head("载入中"))
    pickerAdapter.notifyDataSetChanged()
    // Captured before the thread starts so a later pick cannot change this request's filter.
    val pid = pickerProjectId
    val client = PetClient { PetSettings.load(this) }
    Thread({
      // A blank id sends no filter at all.
      val r = try { client.get("sessions", if (pid.isBlank()) emptyMap() else mapOf("workspaceId" to pid)) } catch (_: Exception) { null }
      val list = mutableListOf<Sess>()
      // Accepts the list under either "sessions" or "rows".
      val arr = r?.json?.optJSONArray("sessions") ?: r?.json?.optJSONArray("rows")
      if (arr != null) for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val id = o.optString("id")
        // Entries without an id are skipped because they cannot be bound.
        if (id.isBlank()) continue
        list.add(Sess(id, o.optString("title"), o.optLong("updatedAt")))
      }
      // Newest first by updatedAt; entries without it read as 0 and sort last.
      list.sortByDescending { it.at }
      runOnUiThread {
        sessions = list
        // 已经退回项目层：这份会话列表不再显示
        if (pickerLevel != 2) return@runOnUiThread
        pickerRows.clear()
        // The new-chat row always heads the session list.
        pickerRows.add(PickerRow.NewChat("新建对话"))
        if (list.isEmpty()) pickerRows.add(PickerRow.Head("还没有会话"))
        else list.forEach { pickerRows.add(PickerRow.SessRow(it)) }
        pickerAdapter.notifyDataSetChanged()
      }
    }, "pet-sessions").apply { isDaemon = true }.start()
  }

  private fun onPickerPick(pos: Int) {
    // Taps past the end are ignored, and so are taps while projects are still loading.
    val row = pickerRows.getOrNull(pos) ?: return
    if (pickerLoading) return
    when (row) {
      is PickerRow.Proj -> {
        // The chosen id and title are kept so a later opening of level 2 shows this project.
        pickerProjectId = row.ws.id
        pickerProject = row.ws.title
        pickProject(row.ws)
      }
      is PickerRow.SessRow -> pickSession(row.s)
      is PickerRow.NewChat -> { closePicker(); newChat() }
      is PickerRow.Action -> toast("新建项目在电脑上做")
      is PickerRow.Head -> Unit
    }
  }

  /** 切顶置 workspace→开新 chat session */
  private fun pickProject(ws: Ws) {
    // The sheet closes and the title is stored locally before the server confirms the switch.
    closePicker()
    refreshHeader()
    PetSettings.savePinnedTitle(this, ws.title)
    refreshHeader()
    val client = PetClient { PetSettings.load(this) }
    Thread({
      val sid = try {
        // Switching and opening a session share one try block; if either throws, sid is empty and
        // the stored session stays unchanged.
        if (ws.id.isNotBlank()) client.switchWorkspace(ws.id)
        client.newSession(true).json?.optString("sessionId").orEmpty()
      } catch (_: Exception) { "" }
      runOnUiThread {
        if (sid.isNotBlank()) PetSettings.saveChatSession(this, sid)
        reload()
      }
    }, "pet-pick-project").apply { isDaemon = true }.start()
  }

  private fun pickSession(s: Sess) {
    closePicker()
    val client = PetClient { PetSettings.load(this) }
    Thread({
      // Bind errors are ignored; the session id is stored locally either way.
      try { client.bind(s.id) } catch (_: Exception) {}
      runOnUiThread {
        PetSettings.saveChatSession(this, s.id)
        reload()
      }
    }, "pet-pick-session").apply { isDaemon = true }.start()
  }

  /**
   * Row kinds for the picker; only Proj, SessRow, NewChat and Action react to taps.
   */
  private sealed class PickerRow {
    data class Proj(val ws: Ws) : PickerRow()
    data class SessRow(val s: Sess) : PickerRow()
    data class Head(val text: String) : PickerRow()
    data class NewChat(val text: String) : PickerRow()
    data class Action(val text: String) : PickerRow()
  }

  /**
   * A project from the server; pinned is parsed but not read in this class.
   */
  private data class Ws(val id: String, val title: String, val path: String, val pinned: Boolean)
  /**
   * A session; at is its updatedAt value, used for sorting and for the date label.
   */
  private data class Sess(val id: String, val title: String, val at: Long)

  private fun startHold() {
    /**
     * A recording already in progress makes this a no-op.
     */
    if (micBusy) return
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      @Suppress("DEPRECATION")
      requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 41); return
    }
    if (turn != null) { toast("上一轮还没结束"); return }
    // 录音前先让服务暂停唤醒监听
    sendServiceAction("com.tellalor.pet.action.WAKE_PAUSE")
    micBusy = true
    micBtn.alpha = 0.55f
    micBtn.setColorFilter(getColor(R.color.pet_accent))
    runBar.visibility = View.VISIBLE
    runText.text = "听着"
    /**
     * The recorder is created once and reused for later holds.
     */
    val r = recorder ?: VoiceRecorder().also { recorder = it }
    // 录音自动结束时也走收尾
    r.onAutoStop = { ui.post { finishHold() } }
    /**
     * If start fails, the button state, the bar and the wake listening are all restored.
     */
    if (!r.start()) {
      micBusy = false
      micBtn.alpha = 1f; micBtn.clearColorFilter(); runBar.visibility = View.GONE
      sendServiceAction("com.tellalor.pet.action.WAKE_RESUME")
      toast("麦克风不可用")
    }
  }

  private fun finishHold() {
    // A second call after ACTION_UP or an auto stop returns here.
    if (!micBusy) return
    micBusy = false
    micBtn.alpha = 1f; micBtn.clearColorFilter()
    val r = recorder ?: return
    // 停止录音后立即把麦交还给唤醒监听
    val wav = runCatching { r.stop() }.getOrNull()
    sendServiceAction("com.tellalor.pet.action.WAKE_RESUME")
    // Recordings under 1024 bytes are treated as too short to recognize.
    if (wav == null || wav.size < 1024) { runBar.visibility = View.GONE; toast("没听清，再说一次"); return }
    runText.text = "听着"
    val client = PetClient { PetSettings.load(this) }
    Thread({
      // Any failure or missing field yields empty text, which shows the "didn't catch that" toast.
      val text = runCatching { client.asr(wav).json?.optString("text") }.getOrNull().orEmpty().trim()
      runOnUiThread {
        runBar.visibility = View.GONE
        if (text.isBlank()) { input.setText(""); toast("没听清，再说一次") }
        else { input.setText(text); sendChat() }
      }
    }, "pet-asr").apply { isDaemon = true }.start()
  }

  /** 给悬浮服务发指令；服务起不来就忽略 */
  private fun sendServiceAction(action: String) {
    // Errors from startService are swallowed, so the screen works without the service.
    runCatching { startService(Intent(this, FloatingPetService::class.java).setAction(action)) }
  }

  private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

  private fun copy(raw: String) {
    try {
      val cm = getSystemService(ClipboardManager::class.java)
      // Copies the raw stored text, not the Markdown-stripped version that is shown.
      cm.setPrimaryClip(ClipData.newPlainText("鲸灵", raw))
      toast("已复制")
    } catch (_: Exception) {}
  }

  private fun bubble(bg: Int) = GradientDrawable().apply {
    // Corner radius of 16dp converted to pixels.
    cornerRadius = resources.displayMetrics.density * 16f
    setColor(bg)
  }

  /**
   * Truncates, e.g. density 2.75 gives dp(10) = 27.
   */
  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

  /**
   * Accessors over the adapter's live field, used by reload and newChat.
   */
  private fun getLiveText() = adapter.live
  private fun setLiveText(v: String) { adapter.live = v }

  /** 一行：我的话 / 鲸灵的话 / 正流淌的回复（live，不进库）。 */
  private sealed class ChatRow {
    data class Me(val text: String) : ChatRow()
    data class Pet(val text: String, val rich: Boolean) : ChatRow()
    data class Live(val text: String) : ChatRow()
  }

  private inner class ChatAdapter : BaseAdapter() {
    /**
     * History rows plus an optional live row, as built by reload.
     */
    var rows: List<ChatRow> = emptyList()
    /**
     * Reply text streamed so far; not stored until finishTurn.
     */
    var live: String = ""
    /**
     * A non-blank value adds one clickable row after all other rows.
     */
    var error: String = ""
    /** 点错误行时的默认动作：重发上一条 */
    var onRetry: () -> Unit = {}
    /** 错误行的专门动作；为空就退回 onRetry */
    var errorAction: (() -> Unit)? = null

    /**
     * e.g. 5 rows plus a non-blank error gives 6.
     */
    override fun getCount() = rows.size + if (error.isBlank()) 0 else 1
    /**
     * The error row has no backing item, so it returns null.
     */
    override fun getItem(position: Int) = rows.getOrNull(position)
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      // The position past the last row can only be the error row.
      if (position >= rows.size) {
        val v = convertView ?: layoutInflater.inflate(R.layout.item_history, parent, false)
        val bubbleBox = v.findViewById<FrameLayout>(R.id.itemBubble)
        val text = v.findViewById<TextView>(R.id.itemText)
        text.text = error
        text.visibility = View.VISIBLE
        text.setTextColor(getColor(R.color.pet_accent))
        (v as LinearLayout).gravity = Gravity.START
        bubbleBox.background = null
        bubbleBox.setPadding(0, 0, 0, 0)
        // 复用的行可能还挂着上次富文本的视图，先卸掉
        if (bubbleBox.childCount > 1) bubbleBox.removeViews(1, bubbleBox.childCount - 1)
        // 点错误行：有专门动作就执行，否则重发
        v.setOnClickListener { (errorAction ?: onRetry).invoke() }
        return v
      }
      // Live rows render like plain pet replies; only the last stored pet reply can be rich.
      return when (val row = rows[position]) {
        is ChatRow.Me -> bindText(convertView, parent, row.text, true)
        is ChatRow.Pet -> if (row.rich) bindRich(convertView, parent, row.text)
        else bindText(convertView, parent, row.text, false)
        is ChatRow.Live -> bindText(convertView, parent, row.text, false)
      }
    }

    /** 我的话靠右带气泡；鲸灵的话贴左无壳。长按复制。 */
    private fun bindText(convertView: View?, parent: ViewGroup, raw: String, mine: Boolean): View {
      val v = convertView ?: layoutInflater.inflate(R.layout.item_history, parent, false)
      val bubbleBox = v.findViewById<FrameLayout>(R.id.itemBubble)
      val text = v.findViewById<TextView>(R.id.itemText)
      text.visibility = View.VISIBLE
      // 我的话原样显示，鲸灵的话去掉 Markdown 标记
      text.text = if (mine) raw else MdPlain.of(raw)
      (v as LinearLayout).gravity = if (mine) Gravity.END else Gravity.START
      // Maximum width: the user's bubbles take 78% of the screen minus 24dp, e.g. 1080 px at
      // density 3 gives 1008 × 0.78 = 786 px.
      val screen = resources.displayMetrics.widthPixels - dp(24)
      text.maxWidth = if (mine) (screen * 0.78f).toInt() else screen
      if (mine) {
        text.setTextColor(getColor(R.color.pet_bg))
        bubbleBox.background = bubble(getColor(R.color.pet_accent))
        bubbleBox.setPadding(dp(12), dp(9), dp(12), dp(9))
      } else {
        text.setTextColor(getColor(R.color.pet_text))
        bubbleBox.background = null
        bubbleBox.setPadding(0, 0, 0, 0)
      }
      // 复用的行可能还挂着上次富文本的视图，先卸掉
      if (bubbleBox.childCount > 1) bubbleBox.removeViews(1, bubbleBox.childCount - 1)
      // The copy uses the raw text even for pet replies.
      text.setOnLongClickListener { copy(raw); true }
      // 复用的错误行还带着点击动作，先摘掉
      v.setOnClickListener(null)
      return v
    }

    private fun bindRich(convertView: View?, parent: ViewGroup, raw: String): View {
      // Plain binding runs first to reset the reused view; the rich view is then added on top.
      val v = bindText(convertView, parent, raw, false)
      val bubbleBox = v.findViewById<FrameLayout>(R.id.itemBubble)
      val text = v.findViewById<TextView>(R.id.itemText)
      // Without a renderer the row stays as plain text.
      val r = render ?: return v
      // 有缓存就直接挂上；没有就请求渲染，好了且这条还在列表里再刷新
      val html = r.cached(raw)
      if (html != null) {
        text.visibility = View.GONE
        // The plain text is hidden and the cached render is attached inside the bubble box.
        r.attach(bubbleBox, raw, html)
      } else {
        r.request(raw) {
          // Refreshes only if this text is still the rich row; the refresh also re-pins the list
          // through the observer.
          runOnUiThread { if (positionOf(raw) >= 0) notifyDataSetChanged() }
        }
      }
      return v
    }

    /**
     * Matches by text, so among equal texts only the first rich one is found; reload marks at most
     * one row rich.
     */
    fun positionOf(raw: String): Int = rows.indexOfFirst { it is ChatRow.Pet && it.rich && it.text == raw }
  }

  private inner class PickerAdapter : BaseAdapter() {
    override fun getCount() = pickerRows.size
    override fun getItem(position: Int) = pickerRows.getOrNull(position)
    override fun getItemId(position: Int) = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      val v = convertView ?: layoutInflater.inflate(R.layout.item_history, parent, false)
      val bubbleBox = v.findViewById<FrameLayout>(R.id.itemBubble)
      val text = v.findViewById<TextView>(R.id.itemText)
      bubbleBox.background = null
      // The picker reuses the chat row layout with fixed padding and no bubble background.
      bubbleBox.setPadding(dp(16), dp(14), dp(16), dp(14))
      when (val row = pickerRows[position]) {
        is PickerRow.Head -> { text.text = row.text; text.setTextColor(getColor(R.color.pet_hint)); text.textSize = 13f }
        is PickerRow.Proj -> { text.text = row.ws.title; text.setTextColor(getColor(R.color.pet_text)); text.textSize = 15f }
        is PickerRow.SessRow -> {
          // Formatted in the device time zone; a missing updatedAt of 0 shows the epoch date.
          val date = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(row.s.at))
          val title = row.s.title.ifBlank { "未命名" }
          text.text = "$title   $date"
          text.setTextColor(getColor(R.color.pet_text)); text.textSize = 15f
        }
        is PickerRow.NewChat -> { text.text = row.text; text.setTextColor(getColor(R.color.pet_accent)); text.textSize = 15f }
        is PickerRow.Action -> { text.text = row.text; text.setTextColor(getColor(R.color.pet_accent)); text.textSize = 15f }
      }
      return v
    }
  }

  /** 表情面板里的表情 */
  private val EMOJIS = listOf(
    "😀","😄","😂","😌","😊","😍","🤔","😎",
    "😴","😭","😮","🙄","😅","🤗","👍","👏",
    "🙏","💪","❤️","🔥","✨","🎉","🌙","☀️",
  )

  private companion object {
    // Request code that onActivityResult matches for the scan screen's result.
    const val REQ_SCAN = 43
  }
}
