/*
 * Holds the timing, easing and state flags for one tween, plus an optional `next` tween that forms
 * a chain. None of these methods advances time themselves.
 */
package com.calbeza.gen6.ui

class TweenAnimation {

    var durationSeconds: Float = 0f
    var startTime: Double = 0.toDouble()
    var delaySeconds: Float = 0f
    var lastTickTime: Double = 0.toDouble()
    var easing: (Float) -> Float = defaultEase
    var isPlaying = false
    var isFinished = false
    var isCancelled = false
    var isPaused = false
    var callback: (() -> Unit)? = null
    var next: TweenAnimation? = null

    /**
     * This builds the following tween at once and marks it as playing.
     */
    fun then(tw: () -> TweenAnimation): TweenAnimation {
        next = tw()
        next!!.isPlaying = true
        return next!!
    }

    fun cancel() {
        // Cancelling walks the whole chain through `next`.
        isCancelled = true
        next?.cancel()
    }

    fun finish() {
        isPlaying = false
        isFinished = true
    }

    infix fun onComplete(cb: () -> Unit): TweenAnimation {
        // Returns the same tween so the call can be chained.
        callback = cb; return this
    }

    fun play() {
        isPlaying = true
    }

    fun pause() {
        isPlaying = false
        isPaused = true
    }

}
