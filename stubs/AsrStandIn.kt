// Plain stand-in for the host's speech recognition (no served package recognises speech here):
// the text is computed from the WAV it gets — nothing for silence or a sound too short to be
// speech, else a line that says how long the speech was.
package com.tellalor.pet.stub

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

object AsrStandIn {
    fun transcribe(wav: ByteArray): String {
        if (wav.size <= 44) return ""
        val buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val rate = buf.getInt(24).takeIf { it > 0 } ?: 16000
        val frame = rate / 50
        buf.position(44)
        var voicedFrames = 0
        while (buf.remaining() >= frame * 2) {
            var sum = 0.0
            repeat(frame) { val s = buf.short.toDouble(); sum += s * s }
            if (sqrt(sum / frame) / 32768.0 > 0.02) voicedFrames++
        }
        val voicedMs = voicedFrames * 20
        if (voicedMs < 300) return ""
        return "我说了一句 %.1f 秒的话".format(voicedMs / 1000.0)
    }
}
