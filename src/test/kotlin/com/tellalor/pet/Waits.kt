package com.tellalor.pet

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [cond] holds: background threads post their results there. */
fun until(what: String = "condition", timeoutMs: Long = 15_000, cond: () -> Boolean) {
    repeat((timeoutMs / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}
