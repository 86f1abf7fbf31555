package com.tellalor.pet

/**
 * 听唤醒词的引擎。
 *
 * 命中时把 [WakeHit]（命中词 + 尾巴）交给 [setListener] 设的回调。
 *
 * 现在只有一个实现 [NativeSpeechWakeWordEngine]。
 */
interface WakeWordEngine {
    /** 引擎 id。 */
    val id: String
    /** UI 显示名。 */
    val displayName: String

    /** 引擎当前能否使用。 */
    fun isAvailable(): Boolean

    /** 命中唤醒词时回调这里。 */
    fun setListener(listener: (WakeHit) -> Unit)

    /** 设置要听的唤醒词名单；默认不处理。 */
    fun setWords(words: List<String>) {}

    /**
     * Listening is controlled only by start and stop. Hits arrive through the setListener callback
     * as word plus trailing text.
     */
    fun start()
    fun stop()
}
