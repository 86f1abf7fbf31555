/*
 * Measures one turn's latency from when the object is created and logs named milestones with
 * elapsed milliseconds. markFirst logs firstByte and firstData once each, even across threads.
 */
package com.tellalor.pet

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

class TurnLatency {
    private val turnStartNanos = System.nanoTime()
    private val firstByteSeen = AtomicBoolean(false)
    private val firstDataSeen = AtomicBoolean(false)

    fun elapsedMs(): Long = (System.nanoTime() - turnStartNanos) / 1_000_000

    fun mark(point: String, detail: String = "") {
        Log.i(TAG, "+${elapsedMs()}ms $point" + if (detail.isBlank()) "" else " $detail")
    }

    fun markFirst(point: String, detail: String = "") {
        val seen = when (point) {
            "firstByte" -> firstByteSeen
            "firstData" -> firstDataSeen
            else -> return
        }
        // compareAndSet lets only the first caller log.
        if (seen.compareAndSet(false, true)) mark(point, detail)
    }

    companion object {
        const val TAG = "PetLatency"
    }
}
