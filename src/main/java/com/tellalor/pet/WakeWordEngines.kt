package com.tellalor.pet

import android.content.Context

/**
 * 唤醒词引擎工厂。
 */
object WakeWordEngines {
    /** 目前总是返回 [NativeSpeechWakeWordEngine]。 */
    fun create(context: Context): WakeWordEngine = NativeSpeechWakeWordEngine(context)
}
