/*
 * Holds bounce easing curves as Float-to-Float lambdas, where bounceIn and bounceInOut are built
 * from the piecewise-parabolic bounceOut.
 */
package com.calbeza.gen6.ui

class Easings {
    companion object {
        val bounceIn: (Float) -> Float = { k -> 1.0f - Easings.bounceOut(1.0f - k) }
        val bounceOut: (Float) -> Float = { k ->
            when {
                k < 0.36363636363636365 -> 7.5625f * k * k
                k < 0.7272727272727273 -> 7.5625f * (k - (0.5454545454545454f)) * (k  - (0.5454545454545454f)) + 0.75f
                k < 0.9090909090909091 -> 7.5625f * (k - (0.8181818181818182f)) * (k - (0.8181818181818182f)) + 0.9375f
                else -> 7.5625f * (k - (0.9545454545454546f)) * (k - (0.9545454545454546f)) + 0.984375f
            }
        }
        /**
         * Input is doubled: the first half runs bounceIn scaled into 0..0.5, and the second runs
         * bounceOut shifted into 0.5..1. For example, k 0.25 gives 0.5 * bounceIn(0.5).
         */
        val bounceInOut: (Float) -> Float = { k ->
            val kk = k * 2.0f
            if (kk < 1.0f)
                0.5f * Easings.bounceIn(kk)
            else 0.5f + 0.5f * Easings.bounceOut(kk - 1.0f)
        }
    }
}
