/*
 * Animates values on FrameTicker. tween registers a per-frame closure that interpolates between
 * from() and to() through an easing curve and passes each value to setter. It also registers a
 * one-shot closure that stores the start time and reads the end value. The returned
 * TweenAnimation's flags cancel, pause, play or finish the animation. after runs a closure later
 * through ValidationManager.invokeLater.
 */
package com.calbeza.gen6.ui

import com.calbeza.gen6.validation.ValidationManager
import com.calbeza.gen6.ui.Completion.Done
import com.calbeza.gen6.ui.Completion.StillGoing
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Linear easing used when tween gets no easing argument.
 */
val defaultEase: (Float) -> Float = IdentityEase()

fun tween(
    setter: (Float) -> Unit,
    from: () -> Float,
    to: () -> Float,
    duration: Float = 0.0F,
    easing: (Float) -> Float = defaultEase,
    delay: Float = 0.0F
): TweenAnimation {

    // Both closures share these values: end is set by the one-shot closure, and start is read from
    // from() on the first tick past the delay or on resume.
    var start = 0.0F
    var end = 0.0F

    val o = TweenAnimation()

    o.durationSeconds = duration
    o.easing = easing
    o.delaySeconds = delay

    // Ensures from() is read once, when the delay first ends.
    var started = false;

    // Runs once because it returns Done. It stores the tick time as startTime and lastTickTime, and
    // reads the target value from to().
    val second = { delta: Double ->
        o.startTime = delta
        o.lastTickTime = delta
        end = to();
        Completion.Done
    }

    val tween: (Double) -> Completion = tick@{


        // A cancelled tween stops without a final setter call.
        if (o.isCancelled) {
            Done
        } else {
            // On resume, the start value is re-read and startTime is shifted, so the time already
            // elapsed carries over.
            if (o.isPaused) {
                o.isPaused = false
                start = from()
                o.startTime = it - (o.lastTickTime - o.startTime)
            }

            if (o.isPlaying) {
                StillGoing
            } else {

                // A durationSeconds of 0 jumps straight to the end. For example, durationSeconds 2,
                // startTime 10, delaySeconds 0 and tick 11 give 0.5.
                var progress = if (o.durationSeconds == 0.0F) {
                    1.0F
                } else {
                    ((it - (o.startTime + o.delaySeconds)) / (o.durationSeconds)).toFloat()
                };

                // Overshoot and isFinished clamp progress to 1. Negative progress means the delay
                // is still running, so no value is set.
                if (o.isFinished || progress > 1.0F) {
                    progress = 1.0F
                } else {
                    if (progress < 0.0) {
                        return@tick StillGoing
                    }
                    if (!started) {
                        start = from()
                    }
                    started = true
                }
                o.lastTickTime = it

                // For example, start 0, end 100 and progress 0.5 with linear easing set 50.
                val easedProgress = o.easing(progress)

                val value = start + (end - start) * easedProgress;

                setter(value)

                // On completion, next is paused before the callback runs.
                if (progress == 1.0F) {
                    o.isFinished = true
                    o.next?.pause()
                    o.callback?.invoke()
                    Done
                } else {
                    StillGoing
                }
            }
        }
    }

    // If adding the main tick throws, the one-shot closure is still registered before the
    // exception propagates.
    try {
        FrameTicker.getInstance().addTick(tween)
    } catch (ex: Throwable) {
        FrameTicker.getInstance().addTick(second)
        throw ex
    }

    FrameTicker.getInstance().addTick(second)

    return o
}

/**
 * Under a second, the fraction is kept, so 0.25 waits 250 ms. From 1 second up, the value is
 * truncated, so 2.7 waits 2000 ms. The closure then goes to invokeLater rather than running
 * directly.
 */
fun after(seconds: Float, closure: () -> Unit) {
    CoroutineScope(Dispatchers.Main).launch {
        if (seconds < 1.0) {
            delay((seconds * 1000).toLong())
        } else {
            delay(TimeUnit.SECONDS.toMillis(seconds.toLong()))
        }

        ValidationManager.instance.invokeLater(closure)

    }
}

/**
 * For example, 1,500,000,000 ns gives 1.5 seconds.
 */
fun nanosToSeconds(n: Long): Double = n / 1000000000.0
