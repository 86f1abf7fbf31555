package com.tellalor.pet

import android.view.View
import android.view.WindowManager

import kotlin.jvm.internal.Ref

internal/* synthetic */ class FloatingPetServiceSnapToEdgeRunner1(private val step: Ref.IntRef, private val steps: Int, private val lp: WindowManager.LayoutParams, private val fromX: Int, private val toX: Int, private val service: FloatingPetService, private val anchor: View) : Runnable {
    override fun run() {
        // t runs from 1 down to 0 as step goes from 0 to steps.
        val t = 1f - step.element.toFloat() / steps
        // For example, with steps = 10, step 5 gives t = 0.5 and eased = 0.75; the final step
        // lands exactly on toX.
        val eased = 1f - t * t                    // easeOutQuad
        lp.x = (fromX + (toX - fromX) * eased).toInt()
        // The update fails if the view has already been removed from the window; the error is
        // ignored.
        try { service.wm.updateViewLayout(anchor, lp) } catch (_: Exception) {}
        // About 16 ms between frames; the run at step == steps is the last one.
        if (step.element++ < steps) service.main.postDelayed(this, 16L)
    }
}
