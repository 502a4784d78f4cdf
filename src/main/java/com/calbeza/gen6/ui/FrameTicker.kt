package com.calbeza.gen6.ui

import android.view.Choreographer
import com.calbeza.gen6.validation.ValidationManager

/**
 * Schedules [android.view.Choreographer] frame callbacks to run custom per-frame tick logic.
 *
 * The ticker automatically pauses when no ticks are registered, resuming only when a new tick is added.
 */
class FrameTicker {
    private val ticks = ArrayList<(time: Double) -> Completion>()
    private val frameCallback: (Long) -> Unit = { onFrame(it) }

    private var scheduled = false

    /**
     * Processes a single frame and invokes every registered tick.
     *
     * Ticks can request removal by returning [Completion.Done].
     *
     * @param frameTimeNanos Frame timestamp supplied by [android.view.Choreographer].
     */
    private fun onFrame(frameTimeNanos: Long) {
        // Runs over a snapshot, so ticks added during this frame first run on the next frame.
        // Going in reverse and removing from the highest index down keeps the lower indices valid.
        val ticks = this.ticks.toTypedArray()
        val n = ticks.size

        ticks.reversedArray().forEachIndexed { index, tick ->
            if (tick(nanosToSeconds(frameTimeNanos)) == Completion.Done) {
                this.ticks.removeAt(n - index - 1)
            }
        }

        if (n > 0) {
            ValidationManager.instance.endFrame()
        }

        // Reposts only while ticks remain. Otherwise it clears scheduled, so the next addTick
        // starts the frame loop again.
        if (this.ticks.size > 0) {
            Choreographer.getInstance().postFrameCallback(frameCallback)
        } else {
            this.scheduled = false
        }
    }

    /**
     * Registers a callback that runs once per frame until it returns [Completion.Done].
     *
     * @param tick Callback invoked with the frame time in seconds.
     */
    fun addTick(tick: (time: Double) -> Completion) {
        ticks.add(tick)

        if (!scheduled) {
            scheduled = true
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }
    }

    companion object {
        private val INSTANCE = FrameTicker()

        fun getInstance(): FrameTicker {
            return INSTANCE
        }
    }
}
