/*
 * Keeps the latest 200 network events in memory and, once a Context is attached, also appends each
 * one to net.log in the app files directory. record and reconnect format a timestamped line and
 * pass it to push, which trims the deque under lock and then writes the file outside it. seq,
 * record and reconnect also update counters that dump prints as a three-line header above the
 * lines.
 */
package com.tellalor.pet

import java.io.File

/**
 * 进程内网络请求追踪：记录最近每一次请求的 [时间 路径 HTTP状态 耗时 备注]，
 * [dump] 给出可分享的纯文本。
 */
object NetLog {
    private const val MAX = 200
    private const val FILE = "net.log"
    private val lines = ArrayDeque<String>()
    private val lock = Any()
    // A new formatter on each use, since SimpleDateFormat is not thread safe and requests log from
    // many threads.
    private val fmt get() = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())

    @Volatile private var lastStatus = 0
    @Volatile private var reconnects = 0

    /** 已 attach 的应用 Context（用于写磁盘缓冲），null 表示仅内存。 */
    @Volatile private var app: android.content.Context? = null

    /** 记下应用 Context，之后每条记录也追加写入 net.log。 */
    fun attach(context: android.content.Context) { app = context.applicationContext }
    /** 已收到的最大帧序号；尚未收到任何帧为 -1。 */
    @Volatile private var lastSeq = -1
    fun getReconnects(): Int = reconnects
    /** 尚未收到任何帧返回 -1。 */
    fun getLastSeq(): Int = lastSeq
    fun getLastStatus(): Int = lastStatus

    fun reconnect() {
        // The counter is bumped before the line is formatted, so the first reconnect is logged as
        // #1.
        reconnects += 1
        push("${fmt.format(java.util.Date())} 重连 #$reconnects")
    }

    /** 某条帧带的 seq，仅在比已记的大时更新：重放不回退。 */
    fun seq(v: Int) { if (v > lastSeq) lastSeq = v }
    fun record(path: String, code: Int, ms: Long, note: String = "") {
        // Code 0 marks a request that never got an HTTP status, and the line then leaves out
        // http=; for example, path state, code 200 and 35 ms give "<time> state http=200 35ms".
        lastStatus = code
        push("${fmt.format(java.util.Date())} $path${if (code > 0) " http=$code" else ""} ${ms}ms" +
            if (note.isNotBlank()) " $note" else "")
    }

    fun lastSeqLine(): String = "最后收到第 $lastSeq 帧"

    fun reconnectLine(): String = "重连 $reconnects 次"

    fun dump(context: android.content.Context): String {
        // Attaching here means every line logged after the first dump is also written to net.log.
        attach(context)
        val head = buildString {
            appendLine(reconnectLine())
            appendLine(lastSeqLine())
            appendLine("最近状态 $lastStatus")
        }
        // Lines are joined oldest first.
        return head + synchronized(lock) { lines.joinToString("\n") }
    }
    /** 与 [dump] 等值，给调用方一个明确的"分享文本"语义名。 */
    fun shareText(context: android.content.Context): String = dump(context)
    fun send(context: android.content.Context) {
        try {
            val intent = android.content.Intent(android.content.Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(android.content.Intent.EXTRA_TEXT, dump(context))
            // Any failure is swallowed, so send never throws but may show nothing.
            context.startActivity(android.content.Intent.createChooser(intent, "诊断"))
        } catch (ex: Throwable) { }
    }

    private fun push(line: String) {
        synchronized(lock) {
            lines.addLast(line)
            while (lines.size > MAX) lines.removeFirst()
        }
        // 已 attach 时同时追加到 net.log；超过 64 KB 后只保留最后 MAX 行。
        val ctx = app ?: return
        runCatching {
            val file = File(ctx.filesDir, FILE)
            file.appendText(line + "\n")
            // The file is trimmed only after it passes 64 KB, so between trims it can hold far
            // more than MAX lines; runCatching discards any file error.
            if (file.length() > 65536L) {
                file.writeText(file.readLines().takeLast(MAX).joinToString("\n") + "\n")
            }
        }
    }
}
