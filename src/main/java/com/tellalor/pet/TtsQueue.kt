/*
 * Keeps text-to-speech requests speaking strictly in enqueue order, while up to maxAhead syntheses
 * download ahead of playback. Each request gets a rising seq and waits in pending, inflight,
 * waiters or ready. pump moves pending tasks into download slots, or onto a waiter list when the
 * same text and preset is already downloading. speakIfTurn plays the lowest outstanding seq once
 * it is ready. Callers must report back through onDownloadDone and onPlayDone or onPlayFailed, and
 * stopAll bumps epoch so results for earlier requests are dropped.
 */
package com.tellalor.pet

class TtsQueue(
    // 同时下载的任务上限。
    private val maxAhead: Int = 2
) {
    interface Listener {
        // 需要合成下载时回调；tempTag 即该任务的 seq。
        fun onDownload(seq: Long, text: String, preset: String, tempTag: Long)
        // 合成或播放失败时回调。
        fun onFailed(seq: Long, reason: String)
        // busy -> idle 才触发。
        fun onIdle()
        // 轮到该 seq 播放时回调。
        fun onSpeak(seq: Long, text: String, preset: String, enqueuedAt: Long)
    }

    var listener: Listener? = null

    private var seqGen = 0L
    /**
     * Generation stamped on each Task; stopAll increments it, and tasks carrying an older value
     * are skipped by headSeq and ignored when their download completes.
     */
    private var epoch = 0

    private val pending = ArrayDeque<Task>()
    // ready/inflight 按 seq 索引，播放顺序只在 playing 处收口。
    private val ready = java.util.TreeMap<Long, Task>()
    /**
     * stopAll does not clear this map, so downloads from an older epoch keep taking maxAhead slots
     * and keep busy() true until their onDownloadDone arrives.
     */
    private val inflight = java.util.LinkedHashMap<Long, Task>()
    // 按合成 key 分组，等待同 key 的 inflight 任务完成。
    private val waiters = HashMap<String, MutableList<Task>>()
    /**
     * -1 means nothing is playing, which cannot clash with a real seq because seqs start at 0.
     */
    private var playing = -1L
    /**
     * Last busy() value seen by notifyIdle, so onIdle fires only on the busy-to-idle edge.
     */
    private var wasBusy = false

    private class Task(
        val seq: Long,
        val text: String,
        val preset: String,
        val enqueuedAt: Long,
        val key: String,
        val epoch: Int
    )

    /**
     * Cached tasks skip downloading and go straight to ready, but they still wait behind every
     * lower seq before speaking.
     */
    fun enqueue(text: String, preset: String, enqueuedAt: Long, cached: Boolean): Long {
        val seq = seqGen++
        // key 只用于合并相同内容的合成，不决定播放顺序。
        val task = Task(seq, text, preset, enqueuedAt, keyOf(text, preset), epoch)
        if (cached) {
            ready[seq] = task
        } else {
            pending.addLast(task)
        }
        pump()
        speakIfTurn()
        return seq
    }

    /**
     * Returns whether the finished task belongs to the current epoch, even when it failed; a seq
     * not in inflight (unknown or already reported) returns false.
     */
    fun onDownloadDone(seq: Long, ok: Boolean, reason: String = ""): Boolean {
        val itask = inflight.remove(seq)
        if (itask == null) {
            // 迟到完成兜底，维持 inflight 不变量。
            pump()
            speakIfTurn()
            return false
        }
        val epochValid = itask.epoch == epoch
        if (epochValid && ok) {
            ready[itask.seq] = itask
            // Example: seqs 3 and 5 both say "hi" with one preset; 3 downloads, 5 waits under the
            // key, and this completion makes both ready to play in order.
            waiters.remove(itask.key)?.let { group ->
                group.forEach { waiter ->
                    // waiter 不占下载槽；有效同内容文本直接复用完成音频。
                    if (waiter.epoch == epoch) {
                        ready[waiter.seq] = waiter
                    }
                }
            }
        } else {
            // 失败或 epoch 已过期：只对当前 epoch 的任务报告失败。
            waiters.remove(itask.key)?.let { group ->
                group.forEach { waiter ->
                    if (waiter.epoch == epoch) {
                        fail(waiter, reason.ifBlank { "语音合成失败" })
                    }
                }
            }
            if (epochValid) {
                fail(itask, reason.ifBlank { "语音合成失败" })
            }
        }
        pump()
        speakIfTurn()
        notifyIdle()
        return epochValid
    }

    // seq 不是当前 playing 时视为迟到信号，只推进队列。
    fun onPlayDone(seq: Long) {
        if (playing == seq) playing = -1
        speakIfTurn()
        notifyIdle()
    }

    fun onPlayFailed(seq: Long, reason: String) {
        val wasPlaying = playing == seq
        if (wasPlaying) playing = -1
        // Reports only if the seq was playing or still tracked, so a repeated failure is not
        // reported twice.
        val task = removeEverywhere(seq)
        if (task != null || wasPlaying) {
            listener?.onFailed(seq, reason.ifBlank { "播放失败" })
        }
        speakIfTurn()
        notifyIdle()
    }

    // 递增 epoch，让仍在下载的旧任务回来时被丢弃。
    fun stopAll() {
        epoch++
        pending.clear()
        ready.clear()
        waiters.clear()
        playing = -1
        // wasBusy is synced before notifyIdle, so stopAll itself never fires onIdle; if older
        // downloads are still inflight, onIdle fires when the last one completes.
        wasBusy = busy()
        notifyIdle()
    }

    fun busy(): Boolean {
        return playing >= 0 || pending.isNotEmpty() || ready.isNotEmpty() ||
                inflight.isNotEmpty() || waiters.isNotEmpty()
    }

    fun downloading(): Int = inflight.size

    private fun keyOf(text: String, preset: String): String {
        // 同文本同音色共享一个 key。
        return "$preset\u0000$text"
    }

    /**
     * A merged task takes no slot, so the loop moves on to the next pending task; it stops only
     * when slots are full or pending is empty.
     */
    private fun pump() {
        while (inflight.size < maxAhead && pending.isNotEmpty()) {
            val task = pending.first()
            // 同 key 已 inflight（且同 epoch），合并等待，不重复占下载槽。
            if (inflight.values.any { it.key == task.key && it.epoch == task.epoch }) {
                pending.removeFirst()
                // waiters 不占 inflight 槽，只在完成后按 epoch 广播 ready。
                waiters.getOrPut(task.key) { mutableListOf() }.add(task)
                continue
            }
            pending.removeFirst()
            inflight[task.seq] = task
            listener?.onDownload(task.seq, task.text, task.preset, task.seq)
        }
    }

    /**
     * playing is set before onSpeak, so at most one task starts per pass. Example: seq 0 inflight
     * and seq 1 ready gives headSeq 0, which is not in ready, so seq 1 waits.
     */
    private fun speakIfTurn() {
        while (playing < 0) {
            val next = headSeq()
            if (next < 0) break
            // 全局最小 seq 的最终态：
            // - ready：直接播。
            // - inflight/waiters/pending：空等，禁止越过它抢播后方 ready。
            val t = ready[next] ?: break
            ready.remove(next)
            playing = t.seq
            listener?.onSpeak(t.seq, t.text, t.preset, t.enqueuedAt)
        }
        notifyIdle()
    }

    /**
     * Lowest seq across every container, or -1 when all are empty; seqs start at 0 so -1 never
     * collides. Downloads left over from before stopAll are not counted, so they hold no one up.
     */
    private fun headSeq(): Long {
        var minSeq = Long.MAX_VALUE
        ready.keys.forEach { minSeq = minOf(minSeq, it) }
        inflight.values.forEach { if (it.epoch == epoch) minSeq = minOf(minSeq, it.seq) }
        waiters.values.forEach { group ->
            group.forEach { minSeq = minOf(minSeq, it.seq) }
        }
        pending.forEach { minSeq = minOf(minSeq, it.seq) }
        return if (minSeq == Long.MAX_VALUE) -1 else minSeq
    }

    /**
     * Drops the task from every container and clears playing if it was this seq, before reporting
     * the failure.
     */
    private fun fail(task: Task, reason: String) {
        if (playing == task.seq) playing = -1
        removeEverywhere(task.seq)
        listener?.onFailed(task.seq, reason)
    }

    /**
     * Checks ready, inflight, pending, then waiters, and returns the first match or null. In
     * waiters every copy of the seq is removed and empty key groups are pruned, so busy() can
     * become false.
     */
    private fun removeEverywhere(seq: Long): Task? {
        ready.remove(seq)?.let { return it }
        inflight.remove(seq)?.let { return it }
        pending.firstOrNull { it.seq == seq }?.let { found ->
            pending.remove(found)
            return found
        }
        val owner = waiters.values.firstNotNullOfOrNull { group -> group.firstOrNull { it.seq == seq } }
        if (owner != null) {
            waiters.values.forEach { group -> group.removeAll { it.seq == seq } }
            waiters.entries.removeAll { it.value.isEmpty() }
            return owner
        }
        return null
    }

    private fun notifyIdle() {
        val b = busy()
        if (wasBusy && !b) {
            listener?.onIdle()
        }
        wasBusy = b
    }
}
