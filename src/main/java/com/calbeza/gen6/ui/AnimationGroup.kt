/*
 * Applies one easing, duration and delay to a fixed set of TweenAnimations when the group is
 * built, then passes each group call on to every tween in the order given.
 */
package com.calbeza.gen6.ui

class AnimationGroup(
        ease: ((time: Float) -> Float)? = null,
        duration: Float? = null,
        delay: Float? = null,
        vararg animations: TweenAnimation
) {
    private val animations = animations

    init {
        // A null ease or delay leaves each tween's own value in place, while a non-null one
        // replaces it on every tween.
        this.animations.forEach {
            if (ease != null) it.easing = ease
            // Duration is only overridden for tweens whose durationSeconds is exactly 0.
            if (it.durationSeconds == 0f && duration != null) it.durationSeconds = duration
            if (delay != null) it.delaySeconds = delay
        }
    }

    fun start() {
        animations.forEach {
            it.cancel()
        }
    }

    fun cancel() {
        animations.forEach {
            it.finish()
        }
    }

    fun pause() {
        animations.forEach {
            it.play()
        }
    }

    fun resume() {
        animations.forEach {
            it.pause()
        }
    }
}
