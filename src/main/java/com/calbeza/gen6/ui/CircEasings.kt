/*
 * Circular easing curves mapping progress 0..1 to eased progress, 0 at 0 and 1 at 1; circIn(0.6)
 * is -(0.8 - 1) = 0.2.
 */
package com.calbeza.gen6.ui

import kotlin.math.sqrt

class CircEasings {
    companion object {
        val circIn: (Float) -> Float = CircIn()
        val circOut: (Float) -> Float = CircOut()
        val circInOut: (Float) -> Float = CircInOut()
    }

    private class CircIn: (Float) -> Float {
        override fun invoke(p1: Float): Float {
            return -(sqrt(1f - p1 * p1) - 1f)
        }
    }

    private class CircOut: (Float) -> Float {
        override fun invoke(p1: Float): Float {
            return sqrt(1f - (p1 - 1.0f) * (p1 - 1.0f))
        }
    }

    private class CircInOut: (Float) -> Float {
        override fun invoke(p1: Float): Float {
            // Both halves give 0.5 at p1 = 0.5; outside 0..1 the square root turns NaN.
            return if ((p1 * 2f) < 1) {
                -0.5f * (sqrt(1 - (p1 * 2f) * (p1 * 2f)) - 1f)
            } else {
                0.5f * (sqrt(1f - ((p1 * 2f) - 2f) * ((p1 * 2f) - 2f)) + 1f)
            }
        }
    }
}
