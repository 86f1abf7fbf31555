/*
 * Speaks sentences through one MediaPlayer at a time, while their audio downloads concurrently on
 * a two-thread pool into a disk cache keyed by SHA-1 of text and preset. enqueue hands each
 * sentence to TtsQueue. The queue's listener then calls download, which writes a temp file, moves
 * it into the cache and reports back on the main handler. Later the listener calls speakNow, which
 * plays the sentence. Filler sentences play straight from cache only while the player slot is
 * empty, and are cut once body audio is ready. An epoch counter, bumped by every stop, makes
 * downloads and prepare callbacks started earlier discard their results.
 */
package com.tellalor.pet

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.absoluteValue

/**
 * 语音播放——流式管线（对应 TtsQueue）：
 *
 * 句子一到就**单独入队、独立下载**（并发），但**出声严格按句序**：第一句下载好立刻播。
 * 每句按「文本|preset」的 sha1 落本地缓存，缓存命中的句子直接排队等播。
 */
class TtsPlayer(
    private val context: Context,
    private val client: PetClient,
    private val config: () -> PetConfig,
    private val onSpeaking: (Boolean) -> Unit,
    private val onError: (String) -> Unit,
    /** 队列彻底播完时回调——调用方借此延迟复位状态，避免最后一句被掐断。 */
    private val onDrained: () -> Unit = {},
) {
    /**
     * 硬性**互斥**：同一时刻至多持有一个 [MediaPlayer]，正文或填充句。null = 沉默。
     * 填充句**仅沉默时**开口（[speakCached] 对忙状态原地无动作），正文一到立刻 [cancelFiller] 掐断。
     */
    private var current: MediaPlayer? = null

    /** 打断世代：[doStop] 时自增，让在途的下载与 prepared 回调失效。 */
    @Volatile private var epoch = 0

    /** 当前在播的填充句播放器（若有），供 [cancelFiller] 识别。 */
    private var fillerRef: MediaPlayer? = null

    /**
     * 当前是否真在发声（MediaPlayer.start → completion）。与 [current] 持有解耦：
     * [current] 覆盖「播放器已建但尚未真响」的窗口。供 UI 每帧读。
     */
    @Volatile var speaking = false
        private set

    /** 最近一次停止发声的时间（elapsedRealtime）。 */
    @Volatile var lastAudioEndAt: Long = 0
        private set

    /** 主线程 handler（播放在主线程驱动）。 */
    private val main = Handler(Looper.getMainLooper())

    /** 后台线程池（2 个守护线程）：下载与预热在此执行。 */
    private val io: ExecutorService = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "pet-tts").apply { isDaemon = true }
    }
    private val queue = TtsQueue(2)

    init {
        // The queue decides when each sentence downloads and when it speaks; this class reports
        // each outcome back through onDownloadDone, onPlayDone or onPlayFailed.
        queue.listener = object : TtsQueue.Listener {
            override fun onDownload(seq: Long, text: String, preset: String, tempTag: Long) {
                // tempTag arrives as gen in download, where it only makes the temp file name
                // distinct.
                download(seq, text, preset, tempTag)
            }

            override fun onSpeak(seq: Long, text: String, preset: String, enqueuedAt: Long) {
                speakNow(seq, text, preset, enqueuedAt)
            }

            override fun onFailed(seq: Long, reason: String) {
                Log.w("PetTts", "跳过一句（seq=$seq）：$reason")
                // A failed sentence is logged and surfaced through onError; nothing else is
                // stopped here.
                onError("语音合成失败：$reason")
            }

            override fun onIdle() {
                onDrained()
            }
        }
    }

    // True also while a player is being prepared but not yet sounding, because current is already
    // set then.
    val busy: Boolean
        get() = speaking || current != null || queue.busy()

    /**
     * 最近说过的句子（规范化形，最多 4 句）——调用方借此判断某句是否刚播过。
     * 只记经 [enqueue] 入队的句子，[prewarm] 不记。
     */
    private val recentSpoken = ArrayDeque<String>()

    private fun rememberSpoken(text: String) {
        // Normalized forms shorter than 4 characters are not stored; only the newest 4 are kept,
        // the oldest evicted first.
        val n = SpeechNoise.normalize(text)
        if (n.length < 4) return
        recentSpoken.addLast(n)
        while (recentSpoken.size > 4) recentSpoken.removeFirst()
    }

    /** 最近说过的句子的快照。 */
    fun recentSpokenSnapshot(): List<String> = recentSpoken.toList()

    /**
     * 广播入口：句子到即入队，下载并发、出声按序。空句跳过。
     * 缓存命中（[prewarm] 预热已落盘）时下载步直接跳过。
     */
    fun enqueue(text: String) {
        // Trimming happens before hashing, so "hi " and "hi" share one cache file.
        val t = text.trim()
        if (t.isEmpty()) return
        // Recording the sentence, checking the cache and queueing all run on the main handler,
        // whichever thread calls enqueue.
        main.post {
            rememberSpoken(t)
            val preset = config().preset
            // A hit needs the file to exceed 512 bytes; the flag lets the queue skip the download
            // step.
            val cached = cacheFile(t, preset).let { it.exists() && it.length() > 512 }
            if (cached) Log.i("PetLatency", "TTS 缓存命中「${t.take(10)}」")
            queue.enqueue(t, preset, SystemClock.elapsedRealtime(), cached)
        }
    }

    /**
     * 预热：一批句子**只合成落缓存、不出声**。已缓存的跳过；不占播放队列。
     * 静默失败——预热只省工。
     */
    fun prewarm(items: List<String>) {
        val preset = config().preset
        for (raw in items) {
            val t = raw.trim()
            if (t.isEmpty()) continue
            val f = cacheFile(t, preset)
            if (f.exists() && f.length() > 512) continue
            // If stopAll runs before this download finishes, gen no longer equals epoch and the
            // result is deleted instead of cached.
            val gen = epoch
            runIo {
                // The nanoTime suffix keeps warm-up temp files apart from each other and from
                // download's "<name>.<tag>.part" files.
                val tmp = File(f.parentFile, "${f.name}.warm-${System.nanoTime()}.part")
                try {
                    client.downloadTts(t, preset, tmp)
                    if (tmp.length() > 512 && gen == epoch) {
                        moveInto(tmp, f)
                        pruneCache()
                    } else tmp.delete()
                } catch (_: Exception) {
                    // 预热失败不吭声
                    try { tmp.delete() } catch (_: Exception) {}
                }
            }
        }
    }

    /**
     * 填充句：拿一句已落盘缓存的句子补沉默间隙。
     * **只在真沉默时播**，未命中缓存就跳过（不为它等合成）。播完不触发 onDrained（它不走队列）。
     */
    fun speakCached(text: String): Boolean {
        val t = text.trim()
        // current != null also covers a player still preparing, so a filler never overlaps one.
        if (t.isEmpty() || speaking || current != null) return false
        val preset = config().preset
        val f = cacheFile(t, preset)
        if (!f.exists() || f.length() < 512) { Log.i("PetLatency", "填充句未命中缓存，跳过（不为它等合成）"); return false }
        Log.i("PetLatency", "填充句命中缓存 ${f.length()}B，立刻出声")
        // seq -1 with filler = true means play never reports this sentence to the queue.
        play(f, seq = -1, filler = true)
        return true
    }

    fun stopAll() {
        // doStop changes player state, so calls from other threads are posted to the main looper
        // and take effect later.
        if (Looper.myLooper() == Looper.getMainLooper()) doStop() else main.post { doStop() }
    }

    /**
     * 嘴型包络：由当前播放位置合成一个开口大小（0~1）。正文与填充句共用。
     * 正弦做张合节奏，进度 >93% 后线性收口。未播放：0。
     */
    fun mouth(): Float {
        if (!speaking) return 0f
        val cur = current ?: return 0f
        return try {
            val pos = cur.currentPosition
            val dur = cur.duration
            if (dur <= 0) return 0f
            val end = pos.toFloat() / dur
            // Example: dur 10000 ms, pos 9650 gives end 0.965 and endGate (1 - 0.965) / 0.07 =
            // 0.5.
            val endGate = if (end > 0.93f) ((1f - end) / 0.07f).coerceIn(0f, 1f) else 1f
            // Example: pos 700 gives |sin(5)| ≈ 0.959, so output ≈ (0.18 + 0.786) × 1 ≈ 0.97;
            // while speaking the ungated floor is 0.18.
            val wave = kotlin.math.sin(pos / 140.0).absoluteValue.toFloat()
            (0.18f + wave * 0.82f) * endGate
        } catch (_: Exception) { 0f }
    }

    fun release() {
        stopAll()
        // Posted after stopAll's stop, so the pool shuts down after it; later submissions fall
        // into runIo's onShutdown path.
        main.post { io.shutdownNow() }
    }

    // —— 下载：先写临时文件，成功后移入缓存 ——
    private fun download(seq: Long, sentence: String, preset: String, gen: Long) {
        // Captured when the queue asks for the download, not when the pool runs it.
        val myEpoch = epoch // 入队时的打断世代
        // If the pool rejects the task, the queue still gets a failed outcome for this seq.
        runIo({ main.post { queue.onDownloadDone(seq, false, "已停止") } }) {
            val f = cacheFile(sentence, preset)
            // Including gen in the name keeps concurrent downloads of the same sentence from
            // sharing a temp file.
            val tmp = File(f.parentFile, "${f.name}.$gen.part")
            var ok = false
            var reason = ""
            try {
                client.downloadTts(sentence, preset, tmp)
                // Files of 512 bytes or less are treated as empty synthesis.
                if (tmp.length() > 512) {
                    if (myEpoch == epoch) { // 世代未变才进缓存（中途 stopAll = 这句不要了）
                        moveInto(tmp, f)
                        ok = true
                        pruneCache()
                    } else reason = "已打断"
                } else reason = "合成结果为空"
            } catch (e: Exception) {
                reason = e.message ?: e.javaClass.simpleName
                Log.w("PetTts", "TTS 下载失败 seq=$seq：$reason")
            } finally {
                // The temp file is removed on every path that did not move it into the cache,
                // including interruption and exceptions.
                if (!ok) try { tmp.delete() } catch (_: Exception) {}
            }
            // Exactly one outcome per download reaches the queue, on the main thread.
            main.post { queue.onDownloadDone(seq, ok, reason) }
        }
    }

    /** 移动文件：优先改名，失败则复制覆盖后删掉源文件。 */
    private fun moveInto(src: File, dest: File) {
        if (src.renameTo(dest)) return
        // Fallback when rename fails: copy with overwrite, then remove the source.
        src.copyTo(dest, overwrite = true)
        src.delete()
    }

    /** 缓存清扫：文件数超过 [cacheMax] 时删最旧的。 */
    private fun pruneCache() {
        try {
            // Temp .part files live in the same directory and count too; with 65 files, the 5
            // oldest by lastModified are deleted.
            val files = cacheDir().listFiles() ?: return
            if (files.size <= cacheMax) return
            files.sortedBy { it.lastModified() }.take(files.size - cacheMax).forEach { it.delete() }
        } catch (_: Exception) {}
    }

    /** io 可能已 shutdown（release 之后）：提交失败时改走 onShutdown。 */
    private fun runIo(onShutdown: () -> Unit = {}, block: () -> Unit) {
        // Rejection after shutdown is caught; exceptions from onShutdown itself are swallowed as
        // well.
        try { io.execute(block) } catch (_: Exception) { try { onShutdown() } catch (_: Exception) {} }
    }
    private val cacheMax = 60

    private fun cacheDir(): File = File(context.cacheDir, "tts-cache").apply { mkdirs() }
    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    // First 32 of the 40 hex digits of SHA-1 over "text|preset", so the same text under another
    // preset gets its own file.
    private fun cacheKey(text: String, preset: String) = "${sha1("$text|$preset").take(32)}.mp3"
    private fun cacheFile(text: String, preset: String) = File(cacheDir(), cacheKey(text, preset))

    // —— 播放：按句序出声；填充句不占队 ——
    private fun speakNow(seq: Long, sentence: String, preset: String, enqueuedAt: Long) {
        // The file is checked again at speaking time, because pruneCache can have removed it since
        // the download.
        val f = cacheFile(sentence, preset)
        // 正文就绪：先掐掉正在播的填充句再出声
        if (f.exists() && f.length() >= 512) { cancelFiller(); play(f, seq, enqueuedAt) }
        else queue.onPlayFailed(seq, "缓存文件已失效")
    }

    private fun releaseQuietly(mp: MediaPlayer?) {
        mp ?: return
        try {
            // Listeners are cleared first, so stop and release cannot reach the handlers set in
            // play and report a second time.
            mp.setOnPreparedListener(null); mp.setOnCompletionListener(null); mp.setOnErrorListener(null)
        } catch (_: Exception) {}
        try { mp.stop() } catch (_: Exception) {}
        try { mp.release() } catch (_: Exception) {}
    }

    /**
     * 停掉正在播的填充句，但**不碰正文**：只有 [current] 正是 [fillerRef] 时才释放。
     */
    private fun cancelFiller() {
        // fillerRef is cleared even when current is not the filler, for example after the filler
        // already finished.
        val f = fillerRef ?: return
        fillerRef = null
        if (current === f) {
            releaseQuietly(f); current = null
            setSpeaking(false)
            Log.i("PetLatency", "正文就绪，掐掉填充句")
        }
    }

    private fun play(file: File, seq: Long, enqueuedAt: Long = 0, filler: Boolean = false) {
        // A missing file fails a body sentence in the queue; a filler is simply dropped.
        if (!file.exists()) { if (!filler) queue.onPlayFailed(seq, "音频文件不存在"); return }
        if (speaking || current != null) {
            // 槽位被占：填充句直接放弃，正文报失败
            if (!filler) queue.onPlayFailed(seq, "播放器被占用"); return
        }
        // Captured so a stop between prepareAsync and the prepared callback can be detected there.
        val gen = epoch
        var made: MediaPlayer? = null
        try {
            val mp = MediaPlayer().also { made = it }
            mp.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            mp.setDataSource(file.absolutePath)
            mp.setOnPreparedListener {
                // A stale prepare releases the player and counts a body sentence as done, not
                // failed.
                if (gen != epoch) { releaseQuietly(it); if (current === it) current = null; if (fillerRef === it) fillerRef = null; setSpeaking(false); if (!filler) queue.onPlayDone(seq); return@setOnPreparedListener }
                if (enqueuedAt > 0) Log.i("PetLatency", "TTS 可播 ${SystemClock.elapsedRealtime() - enqueuedAt}ms（入队→出声，含排队）")
                // speaking turns true just before start, so mouth and busy track real sound.
                setSpeaking(true)
                try { it.start() } catch (e: Exception) {
                    releaseQuietly(it); if (current === it) current = null
                    setSpeaking(false)
                    if (!filler) queue.onPlayFailed(seq, e.message ?: e.javaClass.simpleName)
                }
            }
            // Identity checks keep a finishing player from clearing a newer one that took the
            // slot.
            mp.setOnCompletionListener { releaseQuietly(it); if (current === it) current = null; if (fillerRef === it) fillerRef = null; setSpeaking(false); if (!filler) queue.onPlayDone(seq) }
            mp.setOnErrorListener { it, what, extra ->
                releaseQuietly(it); if (current === it) current = null; if (fillerRef === it) fillerRef = null
                setSpeaking(false)
                onError("播放失败（what=$what extra=$extra）")
                // Returning true marks the error handled, so MediaPlayer does not also invoke the
                // completion listener.
                if (!filler) queue.onPlayFailed(seq, "播放失败"); true
            }
            // The slot is claimed before prepareAsync, so play and speakCached refuse other audio
            // during preparation.
            current = mp
            // 填充句登记为 [fillerRef]，[cancelFiller] 据此识别
            if (filler) fillerRef = mp
            mp.prepareAsync()
        } catch (e: Exception) {
            // made stays null if the constructor itself threw; releaseQuietly accepts null.
            releaseQuietly(made); current = null; if (filler) fillerRef = null; onError("播放失败：${e.message ?: e.javaClass.simpleName}")
            if (!filler) queue.onPlayFailed(seq, e.message ?: e.javaClass.simpleName)
        }
    }

    private fun doStop() {
        // Bumped before releasing, so callbacks and downloads still in flight see a changed epoch
        // and drop their results.
        epoch++ // 让所有在途的 prepared 回调与下载失效
        queue.stopAll()
        releaseQuietly(current)
        current = null
        fillerRef = null
        setSpeaking(false)
    }

    private fun setSpeaking(v: Boolean) {
        // Only real transitions fire onSpeaking; a repeated false does not move lastAudioEndAt.
        if (speaking == v) return
        speaking = v
        // 停止发声时记下时间
        if (!v) lastAudioEndAt = SystemClock.elapsedRealtime()
        onSpeaking(v)
    }
}
