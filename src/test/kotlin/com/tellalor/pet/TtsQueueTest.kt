/*
 * Drives TtsQueue directly, with no audio and no network, by calling its download and playback
 * hooks in a fixed order and recording each listener call as a string.
 */
package com.tellalor.pet

import org.junit.Assert.assertEquals
import org.junit.Test

/** The order sentences are spoken in, and what a stop leaves behind. */
class TtsQueueTest {
    private val events = ArrayList<String>()
    private val queue = TtsQueue(2).apply {
        listener = object : TtsQueue.Listener {
            override fun onDownload(seq: Long, text: String, preset: String, tempTag: Long) { events += "download $seq" }
            override fun onFailed(seq: Long, reason: String) { events += "failed $seq" }
            override fun onIdle() { events += "idle" }
            override fun onSpeak(seq: Long, text: String, preset: String, enqueuedAt: Long) { events += "speak $seq" }
        }
    }

    @Test
    fun aStopLeavesOldDownloadsBehindAndAFailedPlayIsReported() {
        queue.enqueue("一", "whale", 0, cached = false)
        queue.stopAll()
        queue.enqueue("二", "whale", 0, cached = true)
        queue.enqueue("一", "whale", 0, cached = false)
        queue.enqueue("一", "whale", 0, cached = false)
        queue.onDownloadDone(0, ok = true)
        queue.onPlayDone(1)
        queue.onDownloadDone(2, ok = true)
        queue.onPlayFailed(2, "坏了")
        queue.onPlayDone(3)
        // Trace: 一 downloads as seq 0, and stopAll drops it. 二, cached, is spoken at once as seq
        // 1. The next two 一 become seqs 2 and 3, but only 2 downloads. The late done for 0 adds
        // nothing. Seq 2's failure is reported, then seq 3 speaks and the queue goes idle.
        assertEquals(listOf("download 0", "speak 1", "download 2", "speak 2", "failed 2", "speak 3", "idle"), events)
    }
}
