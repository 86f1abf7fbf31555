package com.tellalor.pet

import android.content.Context
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.time.Duration
import kotlin.math.sin

/**
 * Runs the main looper, with its clock keeping pace, until [cond] holds: background threads post
 * their results there.
 */
fun until(what: String = "condition", timeoutMs: Long = 15_000, cond: () -> Boolean) {
    // Each try lets 20 ms of looper time pass, then sleeps 20 ms of real time for the background
    // threads. The default 15 000 ms gives 750 tries, so the real wait can reach about 30 s.
    repeat((timeoutMs / 20).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Checked after idling, so results the threads have posted to the looper run before the
        // check.
        if (cond()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/**
 * Each Robolectric test gets a new Application, but app singletons live on in the JVM:
 * drop PetSettings' cached prefs and the service flag so one test's state can't reach the next.
 */
fun freshApp() {
    // set(null, …) only works while cached is a static field.
    PetSettings::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
    FloatingPetService.alive = false
}

/** Saves a paired config for [host] (plus [edit]) the way a scan would. */
fun pair(context: Context, baseUrl: String, token: String, edit: (PetConfig) -> PetConfig = { it }) =
    PetSettings.save(context, edit(PetConfig(baseUrl, token)))

/** A microphone that gives [voicedMs] of a loud tone, then silence. */
fun mic(voicedMs: Int) {
    var at = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            // 16 samples per ms (16 kHz), so mic(500) gives 8000 loud samples. The tone's RMS is
            // about 8500, well over AsrStandIn's 2% threshold.
            for (i in 0 until n) a[off + i] = if (at < voicedMs * 16) (12000 * sin(at * 0.3)).toInt().toShort() else 0
            // at also counts silent samples, so the voiced part is never repeated.
            at += n
            return n
        }
    })
}
