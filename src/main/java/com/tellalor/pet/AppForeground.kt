/*
 * Tracks whether any window is visible by counting enter and exit calls. A change is published
 * through onChange only when the count moves between zero and one, and publish skips any value
 * equal to the current one.
 */
package com.tellalor.pet

import java.util.concurrent.atomic.AtomicInteger

/**
 * App 前/后台信号。计数式：enter 加 1、exit 减 1，>0 即「至少一个窗口可见」。
 *
 * 初值 false：还没有窗口 enter 时不算「在前台」。
 */
object AppForeground {
    private val depth = AtomicInteger(0)

    @Volatile
    var visible: Boolean = false
        private set

    /** 前/后台一旦翻转就回调一次（不是每次 enter/exit）。 */
    @Volatile var onChange: ((Boolean) -> Unit)? = null

    fun enter() {
        if (depth.incrementAndGet() == 1) publish(true)
    }

    fun exit() {
        // An exit when depth is already zero is ignored, so surplus exits leave the count at zero
        // instead of making it negative.
        if (depth.get() > 0 && depth.decrementAndGet() == 0) publish(false)
    }

    private fun publish(v: Boolean) {
        if (visible == v) return
        visible = v
        onChange?.invoke(v)
    }
}
