/*
 * Quartic easing curves over progress 0..1, each giving 0 at 0 and 1 at 1.
 */
package com.calbeza.gen6.ui

class QuartEasings {
    companion object {
        val quartIn: (Float) -> Float = QuartIn()
        val quartOut: (Float) -> Float = QuartOut()
        val quartInOut: (Float) -> Float = QuartInOut()
    }

    private class QuartIn: (Float) -> Float {
        override fun invoke(p1: Float): Float {
            return p1 * p1 * p1 * p1
        }
    }

    private class QuartOut: (Float) -> Float {
        override fun invoke(p1: Float): Float {
            // Flips quartIn around the end point: 0.5 gives 1 - 0.0625 = 0.9375.
            return 1f - (p1 - 1f) * (p1 - 1f) * (p1 - 1f) * (p1 - 1f)
        }
    }

    private class QuartInOut: (Float) -> Float {
        override fun invoke(p1: Float): Float {
            // Both branches give 0.5 at the switch point, so the curve is continuous.
            return if ((p1) < 0.5f)
                8f * p1 * p1 * p1 * p1
            else
                1f + -8f * (p1 - 1f) * (p1 - 1f) * (p1 - 1f) * (p1 - 1f)
        }
    }
}
