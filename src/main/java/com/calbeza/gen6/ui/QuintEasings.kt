/*
 * Quintic easing curves over progress 0..1, each giving 0 at 0 and 1 at 1.
 */
package com.calbeza.gen6.ui

class QuintEasings {
    companion object {
        val quintIn: (Float) -> Float = QuintIn()
        val quintOut: (Float) -> Float = QuintOut()
        val quintInOut: (Float) -> Float = QuintInOut()
    }

    private class QuintIn: (Float) -> Float {
        override fun invoke(p1: Float): Float {
            return p1 * p1 * p1 * p1 * p1
        }
    }

    private class QuintOut: (Float) -> Float {
        override fun invoke(p1: Float): Float {
            // The odd power keeps the sign, so adding it to 1 lands at 0 for p1 = 0.
            return 1f + (p1 - 1f) * (p1 - 1f) * (p1 - 1f) * (p1 - 1f) * (p1 - 1f)
        }
    }

    private class QuintInOut: (Float) -> Float {
        override fun invoke(p1: Float): Float {
            // E.g. 0.75 gives 1 + 16(-0.25)^5 = 0.984375.
            return if ((p1) < 0.5f)
                16f * p1 * p1 * p1 * p1 * p1
            else
                1f + 16f * (p1 - 1f) * (p1 - 1f) * (p1 - 1f) * (p1 - 1f) * (p1 - 1f)
        }
    }
}
