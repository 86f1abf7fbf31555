/*
 * Captures 16 kHz mono 16-bit microphone audio on its own thread, keeps it in memory and, on stop,
 * wraps it in a 44-byte WAV header. start() creates and starts the AudioRecord, then spawns a
 * thread running loop(). The loop reads 20 ms chunks, appends them as little-endian bytes to pcm,
 * reports a level and feeds a VadGate. It ends when the gate asks to stop, a read fails or a stop
 * is requested. stop() clears the shared volatile flags and halts the device so a blocked read
 * returns. It then joins the thread for up to 1.2 s and reads the buffer. Only the loop's exit
 * path releases the device and fires onAutoStop.
 */
package com.tellalor.pet

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 麦克风录音（跑在录音线程上），取整段 16-bit PCM，停录后用 [wav] 封成 WAV。
 *
 * 直接用 [AudioRecord]（VOICE_RECOGNITION）。每 20ms 读一块：
 *   - 写进内存缓冲（结果合成一段 WAV）
 *   - 算 RMS，喂 VAD，回调 [onLevel]（给胶囊画波形）
 *   - VAD 判停（[VadGate]：说完一句后拖尾静音 / 录满上限 / 长时间没出声）
 *
 * 停录两条路（谁先触发走谁）：
 *   1) **VAD 判停**：[VadGate] 给出停录原因，录音线程自己收尾
 *   2) 手动 [stop]：立即停
 * 两条路收尾时都会回调 [onAutoStop]。
 */
class VoiceRecorder {
    @Volatile var isRecording = false
        private set

    /** 本段有没出声、停录时刻的观测值。 */
    @Volatile var heardSpeech = false
        private set
    @Volatile var lastVoicedMs = 0
        private set
    @Volatile var lastEndSilenceMs = 0
        private set
    /** 本段停录的**唯一原因**（[VadGate.Stop]）；[lastEndSilenceMs]/[onAutoStop] 不携带它。 */
    @Volatile var stopReason = VadGate.Stop.NONE
        private set

    /** 音量电平 0~1 回调（线程上调，调用方 post 回主线程）。停录后不再回调。 */
    @Volatile var onLevel: ((Float) -> Unit)? = null

    /**
     * 录音线程收尾时回调（线程上调）。
     * VAD 判停和手动 [stop] 都会走到这里。
     */
    @Volatile var onAutoStop: (() -> Unit)? = null

    private val pcm = ByteArrayOutputStream(65536)
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    @Volatile private var stopping = false

    /** 开始录音；AudioRecord 起不来（没权限/被占用）返回 false。 */
    fun start(): Boolean {
        // A second start while a session runs changes nothing and reports success.
        if (isRecording) return true
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) {
            Log.w(TAG, "AudioRecord 不支持 16k 单声道（minBuffer=$minBuf）")
            return false
        }
        // Uses twice the platform minimum or 6400 bytes, whichever is larger; 6400 bytes is ten 20
        // ms chunks (200 ms) of 16-bit samples.
        val bufSize = maxOf(minBuf * 2, CHUNK_SAMPLES * 2 * 10)
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
        } catch (e: Exception) {
            Log.w(TAG, "AudioRecord 创建失败：${e.javaClass.simpleName}")
            return false
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            Log.w(TAG, "AudioRecord 未初始化（多半是没授麦克风）")
            return false
        }
        // Per-session results are cleared before the session is marked as recording, so values
        // from the previous session are not read as this one's.
        pcm.reset()
        heardSpeech = false
        lastVoicedMs = 0
        lastEndSilenceMs = 0
        stopReason = VadGate.Stop.NONE
        stopping = false
        record = rec
        // Set before the thread exists so the loop's condition holds on its first pass; it is
        // rolled back if startRecording throws, and in that case no thread is started.
        isRecording = true
        try {
            rec.startRecording()
        } catch (e: Exception) {
            Log.w(TAG, "startRecording 失败：${e.javaClass.simpleName}")
            isRecording = false
            rec.release()
            record = null
            return false
        }
        thread = Thread({ loop(rec) }, "pet-recorder").apply {
            priority = Thread.NORM_PRIORITY + 1
            start()
        }
        return true
    }

    private fun loop(rec: AudioRecord) {
        val raw = ShortArray(CHUNK_SAMPLES)
        val bytes = ByteArray(CHUNK_SAMPLES * 2)
        val gate = VadGate(
            TAIL_SILENCE_MS,   // 说了一句静这么久就停
            MIN_VOICED_MS,     // 至少有效说这么久才算完整（防一个嗯）
            MAX_MS,
            NO_SPEECH_MS,      // 一直不出声 6s 收手
        )
        try {
            while (isRecording && !stopping) {
                val n = rec.read(raw, 0, CHUNK_SAMPLES)
                // A negative count is an error code (dead device, microphone taken away): the
                // recording ends there instead of spinning.
                if (n < 0) break
                // A zero-sample read just retries.
                if (n == 0) continue
                var sum = 0.0
                for (i in 0 until n) {
                    val s = raw[i].toInt()
                    sum += s * s
                    // Low byte first, the little-endian order the WAV data chunk uses.
                    bytes[i * 2] = (s and 0xff).toByte()
                    bytes[i * 2 + 1] = ((s shr 8) and 0xff).toByte()
                }
                pcm.write(bytes, 0, n * 2)
                // Dividing by 32768 maps full scale to 1.0; for example, a steady amplitude of
                // 4096 gives an rms of 0.125.
                val rms = sqrt(sum / n) / 32768.0   // 0~1
                // The factor of 8 makes any rms of 0.125 or more show as a full level of 1.0.
                onLevel?.invoke(min(1.0, 8.0 * rms).toFloat())
                // A full 320-sample chunk counts as 20 ms; integer division makes a very short
                // read count as 0 ms.
                val reason = gate.feed(rms, n * 1000 / SAMPLE_RATE)
                if (reason != VadGate.Stop.NONE) {
                    stopReason = reason
                    break
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "录音线程异常：${e.javaClass.simpleName}")
        }
        // Reached on every exit from the loop, including after an exception, so the gate's final
        // values are always copied out.
        heardSpeech = gate.heardSpeech
        lastVoicedMs = gate.voicedMs
        lastEndSilenceMs = gate.silenceMs
        isRecording = false   // 线程只剩收尾：自然停（VAD）或手动停都走到这
        // The device is stopped only if it is still recording, because stop() may already have
        // stopped it.
        try { if (rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) rec.stop() } catch (_: Exception) {}
        try { rec.release() } catch (_: Exception) {}
        // The field is cleared only if it still refers to this device, so a device from a later
        // start() is left in place.
        if (record === rec) record = null
        // Runs on the recording thread after every session, whether the gate or a manual stop
        // ended it.
        onAutoStop?.invoke()
    }

    /** 停录，返回整段 WAV；没开始或时间太短（<0.1s）返回 null。最多等录音线程收尾 1.2s 再取缓冲。 */
    fun stop(): ByteArray? {
        // Returns null when there is neither a thread nor an active session.
        if (thread == null && !isRecording) return null
        isRecording = false          // 让录音线程下一圈就退出（会走到那边的 release 收口）
        stopping = true
        // 线程可能正卡在 read() 里——先 AudioRecord.stop() 让它尽快返回、看到 isRecording=false 收口退出。
        record?.let {
            try { if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) it.stop() } catch (_: Exception) {}
        }
        // 不在这里 release——录音线程收尾时会 release，这边等它 join。
        try { thread?.join(1200) } catch (_: InterruptedException) {}
        thread = null
        val recorded = pcm.toByteArray()
        pcm.reset()
        // 3200 bytes equals 1600 samples, which is 100 ms at 16 kHz.
        if (recorded.size < SAMPLE_RATE * 2 / 10) return null   // <0.1s 没正儿八经录
        return wav(recorded)
    }

    // ---------- WAV 封装（16kHz 单声道 16-bit PCM，44 字节头）----------
    private fun wav(pcmBytes: ByteArray): ByteArray {
        val out = ByteArray(44 + pcmBytes.size)
        fun put(off: Int, s: String) = s.toByteArray().copyInto(out, off)
        fun i32(off: Int, v: Int) {
            out[off] = (v and 0xff).toByte(); out[off + 1] = (v shr 8 and 0xff).toByte()
            out[off + 2] = (v shr 16 and 0xff).toByte(); out[off + 3] = (v shr 24 and 0xff).toByte()
        }
        fun i16(off: Int, v: Int) {
            out[off] = (v and 0xff).toByte(); out[off + 1] = (v shr 8 and 0xff).toByte()
        }
        // RIFF size is the file length minus 8; for example, one second of audio is 32000 data
        // bytes, giving 32036 here and a 32044-byte file.
        put(0, "RIFF"); i32(4, 36 + pcmBytes.size); put(8, "WAVE")
        // fmt chunk of 16 bytes, format 1 (PCM), 1 channel.
        put(12, "fmt "); i32(16, 16); i16(20, 1); i16(22, 1)
        // Byte rate is 32000 (16000 samples × 2 bytes), block align is 2 and bits per sample is
        // 16.
        i32(24, SAMPLE_RATE); i32(28, SAMPLE_RATE * 2); i16(32, 2); i16(34, 16)
        put(36, "data"); i32(40, pcmBytes.size)
        pcmBytes.copyInto(out, 44)
        return out
    }

    companion object {
        private const val TAG = "PetVoice"
        /** 采样率：16kHz 单声道。 */
        const val SAMPLE_RATE = 16000
        /**
         * 320 samples at 16 kHz is 20 ms, or 640 bytes per chunk.
         */
        private const val CHUNK_SAMPLES = 320   // 20ms/块

        /**
         * These millisecond limits are passed to VadGate in this order.
         */
        private const val TAIL_SILENCE_MS = 1000
        private const val MIN_VOICED_MS = 300
        private const val MAX_MS = 12000
        private const val NO_SPEECH_MS = 6000
    }
}
