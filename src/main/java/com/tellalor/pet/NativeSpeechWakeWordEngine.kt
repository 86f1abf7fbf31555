/*
 * Runs the system recognizer in back-to-back rounds and reports a WakeHit whenever the recognized
 * text contains one of the configured wake words. start opens the first round through listenOnce.
 * In each round, the first callback among a partial hit, onFinal, onError and onEnd settles it and
 * calls schedule, which posts the next listenOnce on the main-thread Handler after a delay. The
 * running flag gates every callback and every reschedule, and stop clears pending posts so nothing
 * restarts. Matching goes through the pure matchText and normalize pair in the companion, so it
 * can be tested without a recognizer.
 */
package com.tellalor.pet

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.SpeechRecognizer

/**
 * 在线系统语音识别唤醒引擎（[NativeAsr] 实现）。
 *
 * 一轮一轮地调用系统识别：识别文本里出现唤醒词即触发；每轮结束、出错后延迟一段时间再开下一轮。
 *
 * error 9（INSUFFICIENT_PERMISSIONS）不做退避累加，而是固定等 5 秒再重开，也不上报给上层。
 */
class NativeSpeechWakeWordEngine(
    context: Context,
    initialWords: List<String> = listOf("大肥鱼", "肥鱼"),
) : WakeWordEngine {

    override val id = "native-speech"
    override val displayName = "系统语音识别（在线）"
    override fun isAvailable(): Boolean = asr.isAvailable()

    private val asr = NativeAsr(context)
    private val main = Handler(Looper.getMainLooper())
    private var listener: ((WakeHit) -> Unit)? = null
    private var running = false

    /**
     * Read by match during recognizer callbacks and replaced as a whole by setWords, so a round
     * always sees one complete list; blank and duplicate entries are removed before storing.
     */
    @Volatile private var words: List<String> = initialWords.filter { it.isNotBlank() }.distinct()

    /** 连续识别出错次数，用于计算退避延迟。 */
    private var consecutiveErrors = 0

    override fun setListener(listener: (WakeHit) -> Unit) { this.listener = listener }

    override fun setWords(words: List<String>) {
        val cleaned = words.filter { it.isNotBlank() }.distinct()
        // A list that is empty after cleaning is ignored, so setWords can never clear the wake
        // words; a list equal to the current one is skipped too.
        if (cleaned.isNotEmpty() && cleaned != this.words) this.words = cleaned
    }

    override fun start() {
        // A second start while running does nothing, and nothing starts if the recognizer reports
        // unavailable; the error counter is reset so backoff from an earlier run does not carry
        // over.
        if (running || !isAvailable()) return
        running = true
        consecutiveErrors = 0
        listenOnce()
    }

    override fun stop() {
        running = false
        // Handler 排队的 listenOnce 一起取消，免得 stop 后又被重启拉起
        main.removeCallbacksAndMessages(null)
        asr.cancel()
    }

    /**
     * Each call opens one round with its own settled flag captured by this listener object, so one
     * round's flag never affects another's.
     */
    private fun listenOnce() {
        if (!running) return
        var settled = false      // true = 本轮已由某个回调终结，防止后续回调重复触发
        asr.start(object : NativeAsr.Listener {
            override fun onReady() = Unit

            override fun onPartial(text: String) {
                if (!running || settled) return
                val hit = match(text)
                if (hit != null) {
                    // 检测到唤醒词：立即终结本轮，通知上层，稍等再开下一轮
                    settled = true
                    consecutiveErrors = 0
                    // Cancelling ends this session early; any later callback it still delivers
                    // returns at the settled check.
                    asr.cancel()
                    listener?.invoke(hit)
                    schedule(400L)
                }
            }

            override fun onFinal(text: String) {
                if (!running || settled) return
                settled = true
                consecutiveErrors = 0
                val hit = match(text)
                if (hit != null) listener?.invoke(hit)
                // A final result with a hit waits 500 ms, slightly longer than the 400 ms after a
                // partial hit, while a final without a hit restarts after only 220 ms. Both reset
                // the error counter because the recognizer produced text.
                schedule(if (hit != null) 500L else 220L)
            }

            override fun onError(message: String, code: Int) {
                if (!running || settled) return
                settled = true
                // error 9：固定冷却后再重开，不计入退避
                if (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    schedule(5000L)
                    return
                }
                // 退避策略：
                // RECOGNIZER_BUSY(8)/CLIENT(5)=引擎忙，等久一点
                // NO_MATCH(7)/SPEECH_TIMEOUT(6)=正常静默，快速重试
                // 其他=逐渐增加等待，防止狂跑
                consecutiveErrors = (consecutiveErrors + 1).coerceAtMost(10)
                val delay = when (code) {
                    SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
                    SpeechRecognizer.ERROR_CLIENT -> 1500L        // 忙碌/客户端问题，等久一点
                    SpeechRecognizer.ERROR_NO_MATCH,
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> 180L  // 正常静默，快速重试
                    else -> 800L + consecutiveErrors * 200L        // 其他错误，逐渐增加等待
                }
                schedule(delay)
            }

            override fun onEnd() {
                // 一轮结束但没给出最终结果：直接进入下一轮。
                if (!running || settled) return
                settled = true
                // The error counter is left unchanged here, so backoff from earlier errors
                // continues into the next error.
                schedule(500L)
            }
        })
    }

    /** 延迟后再开下一轮；已停止就不再重开。 */
    private fun schedule(delayMs: Long) {
        // Checked again because a callback can arrive after stop; without this check, a stopped
        // engine would queue a new round after removeCallbacksAndMessages had already run.
        if (!running) return
        main.postDelayed({ listenOnce() }, delayMs)
    }

    /** 在识别文本里查唤醒词：视为唤醒并切出唤醒词后的指令尾部；不是唤醒返回 null。 */
    internal fun match(raw: String): WakeHit? = matchText(raw, words)

    companion object {
        /** 唤醒词不在开头附近时，整段文本最多只能比唤醒词多出这么多字符，防止闲聊里偶然出现唤醒词被当命令。 */
        const val MAX_EXTRA_CHARS = 10
        /** 允许唤醒词前几个字内有点识别噪声/口头语，但别相隔太远。 */
        const val LEAD_SLACK = 2
        private val PUNCT = "，。！？、；：“”‘’（）《》【】…—～·,.;:!?\"'()<>[]{}".toSet()

        /**
         * 纯函数：在 [raw] 里查 [words] 的唤醒词（大小写/全半角/标点/空白不敏感），
         * 视为唤醒并切出唤醒词后的指令尾部；不是唤醒返回 null。
         */
        fun matchText(raw: String, words: List<String>): WakeHit? {
            val text = normalize(raw)
            // Text that is empty after normalizing, such as only spaces or punctuation, never
            // matches.
            if (text.isEmpty()) return null
            var bestIdx = Int.MAX_VALUE
            var best: WakeHit? = null
            for (phrase in words) {
                val key = normalize(phrase)
                if (key.isEmpty()) continue
                val idx = text.indexOf(key)
                if (idx < 0) continue
                // A match more than LEAD_SLACK chars into the text is kept only if the whole text
                // is at most key length + MAX_EXTRA_CHARS. For example, with ten chars of chatter,
                // then 大肥鱼, then two more chars, idx 10 > 2 and length 15 > 3 + 10, so it is
                // skipped.
                if (idx > LEAD_SLACK && text.length > key.length + MAX_EXTRA_CHARS) continue
                // The earliest match wins, and on a tie the earlier entry in words keeps it
                // because the comparison is strict. For example, with words 大肥鱼 and 肥鱼, the text
                // 大肥鱼，打开灯 normalizes to 大肥鱼打开灯; 大肥鱼 hits at 0 with tail 打开灯, and 肥鱼 at 1 is
                // dropped.
                if (idx < bestIdx) {
                    bestIdx = idx
                    // The hit carries the phrase as configured but the tail in normalized form, so
                    // the command text has no spaces, punctuation or capitals.
                    best = WakeHit(phrase, text.substring(idx + key.length))
                }
            }
            return best
        }

        /** 去空白/标点、转小写、全角→半角，便于做宽松的字面匹配。中文字符自动保留。 */
        internal fun normalize(raw: String): String = buildString(raw.length) {
            for (c0 in raw) {
                // Full-width ASCII forms U+FF01..U+FF5E are shifted down by 0xFEE0 before the
                // other checks, so 'Ａ' ends up as 'a' and a full-width comma becomes ',' and is
                // dropped.
                val c = if (c0.code in 0xFF01..0xFF5E) (c0.code - 0xFEE0).toChar() else c0
                if (c.isWhitespace() || c in PUNCT) continue
                append(c.lowercaseChar())
            }
        }
    }
}
