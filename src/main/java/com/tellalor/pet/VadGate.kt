/*
 * Decides when to stop recording from per-frame RMS values. Speech counts as heard only after
 * enough loud time, and silence is counted only after that.
 */
package com.tellalor.pet

/**
 * 录音端点检测：逐帧喂 RMS，决定「该不该继续录」。
 *
 * 纯类、无 android 依赖。
 */
class VadGate(
    private val tailSilenceMs: Int = 1000,
    private val minVoicedMs: Int = 300,
    private val maxMs: Int = 12000,
    private val noSpeechMs: Int = 6000,
) {
    enum class Stop { NONE, TAIL_SILENCE, MAX_LEN, NO_SPEECH }

    var elapsedMs = 0
        private set
    var voicedMs = 0
        private set
    var silenceMs = 0
        private set
    var heardSpeech = false
        private set

    /**
     * With the default settings and 20 ms frames, 15 loud frames (300 ms) set heardSpeech, and
     * then 50 quiet frames (1000 ms) return TAIL_SILENCE. MAX_LEN is tested first, so it wins at
     * 12000 ms.
     */
    fun feed(rms: Double, frameMs: Int): Stop {
        elapsedMs += frameMs
        if (rms > VOICED_RMS) {
            voicedMs += frameMs
            silenceMs = 0
            if (voicedMs >= minVoicedMs) heardSpeech = true
        } else if (heardSpeech) {
            silenceMs += frameMs
        }
        return when {
            elapsedMs >= maxMs -> Stop.MAX_LEN
            heardSpeech && silenceMs >= tailSilenceMs -> Stop.TAIL_SILENCE
            !heardSpeech && elapsedMs >= noSpeechMs -> Stop.NO_SPEECH
            else -> Stop.NONE
        }
    }

    /** 高于此 RMS 的帧算作有声。 */
    companion object {
        const val VOICED_RMS = 0.02
    }
}
