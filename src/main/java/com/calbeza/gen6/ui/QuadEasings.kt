/*
 * Quadratic easing curves over progress 0..1, each giving 0 at 0 and 1 at 1.
 */
package com.calbeza.gen6.ui

class QuadEasings {
    companion object {

        val quadIn: (Float) -> Float = QuadIn()
        val quadOut: (Float) -> Float = QuadOut()
        val quadInOut: (Float) -> Float = QuadInOut()

    }

    private class QuadIn : (Float) -> Float {
        override fun invoke(p1: Float): Float {
            return p1 * p1
        }
    }

    private class QuadOut: (Float) -> Float {
        override fun invoke(p1: Float): Float {
            // Mirror of quadIn: 0.5 gives 0.75.
            return -p1 * (p1 - 2f)
        }
    }

    private class QuadInOut: (Float) -> Float {
        override fun invoke(p1: Float): Float {
            // The halves meet at 0.5; e.g. 0.75 gives (-1.5)(-1.25) - 1 = 0.875.
            return if (p1 < .5f) {
                2f * p1 * p1
            } else {
                (-2f *p1) * (p1 - 2f) - 1f
            }
        }
    }
}
