/*
 * Quadratic in-out and exponential in and out easing curves that map a 0–1 fraction to progress;
 * the companion exposes each private object's ease as a (Float) -> Float.
 */
package com.calbeza.gen6.ui

import kotlin.math.pow

class Easings4 {
    private object QuadraticInOut {
        fun ease(fraction: Float): Float {
            // The second half expands to -2t² + 4t - 1, which meets the first half at 0.5 and
            // reaches 1 at t = 1; for example, t = 0.75 gives 0.875.
            return if (fraction < 0.5) {
                2.0f * fraction * fraction
            } else {
                val f = fraction - 2.0f
                f * (-2.0f * fraction) - 1.0f
            }
        }
    }
    private object ExponentialIn {
        fun ease(fraction: Float): Float {
            return if (fraction != 0.0f) 2.0.pow((fraction - 1.0f) * 10.0).toFloat() else 0.0f
        }
    }
    private object ExponentialOut {
        fun ease(fraction: Float): Float {
            return if (fraction != 1.0f) (1.0 - 2.0.pow(-10.0 * fraction)).toFloat() else 1.0f
        }
    }
    companion object {
        val quadInOut: (Float) -> Float = QuadraticInOut::ease
        val exponentialIn: (Float) -> Float = ExponentialIn::ease
        val exponentialOut: (Float) -> Float = ExponentialOut::ease
    }
}
