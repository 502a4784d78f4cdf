/*
 * Three cubic easing curves stored as function values, each mapping progress t, normally 0 to 1,
 * to eased progress; the in-out curve joins its halves at t = 0.5, giving 0.5.
 */
package com.calbeza.gen6.ui

class Easings3 {
    companion object {
        val easeInCubic: (Float) -> Float = { t ->
            t * t * t
        }
        val easeOutCubic: (Float) -> Float = { t ->
            val shifted = t - 1
            shifted * shifted * shifted + 1
        }
        val easeInOutCubic: (Float) -> Float = { t ->
            if (t < 0.5) {
                4 * t * t * t
            } else {
                val shifted = t - 1
                1 + 4 * shifted * shifted * shifted
            }
        }
    }
}
