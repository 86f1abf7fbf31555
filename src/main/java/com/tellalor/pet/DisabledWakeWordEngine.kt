/*
 * Implements WakeWordEngine as an always-unavailable choice with id "disabled"; setListener, start
 * and stop do nothing.
 */
package com.tellalor.pet

/** 关闭唤醒词检测的占位引擎：不可用，启停都不做事。 */
class DisabledWakeWordEngine : WakeWordEngine {
    override val id: String = "disabled"
    override val displayName: String = "关闭"
    override fun isAvailable(): Boolean = false
    override fun setListener(listener: (WakeHit) -> Unit) {}
    override fun start() {}
    override fun stop() {}
}
