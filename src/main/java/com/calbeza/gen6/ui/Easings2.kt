/*
 * Supplies three sine easing curves as shared function objects. Each curve is built once in the
 * companion object, and its accessor returns that same instance on every call. Each curve maps
 * progress 0 to 0 and 1 to 1.
 */
package com.calbeza.gen6.ui

import kotlin.math.cos
import kotlin.math.sin

internal class Easings2() {
    companion object {

        private val InSine: (Float) -> Float = Easings2.InSineEase();

        private val OutSine: (Float) -> Float = Easings2.OutSineEase();

        private val InOutSine: (Float) -> Float = Easings2.InOutSineEase();

        fun inSine(): (Float) -> Float {
            return InSine;
        }

        fun inOutSine(): (Float) -> Float {
            return InOutSine;
        }

        fun outSine(): (Float) -> Float {
            return OutSine;
        }
    }

    private class InSineEase : (Float) -> Float {
        fun apply(xy: Float): Float {
            // Starts slowly and ends fast; input 0.5 gives 1 - cos(pi/4), about 0.29.
            return (1 - cos(xy * Math.PI / 2)).toFloat()
        }

        override fun invoke(p1: Float): Float = apply(p1);
    }

    private class InOutSineEase : (Float) -> Float {
        fun apply(xy: Float): Float {
            // Uses half a cosine wave raised and scaled to run from 0 to 1, so it is slow at both
            // ends; input 0.5 gives (0 - 1) * -0.5 = 0.5.
            return (((cos(xy * Math.PI) - 1) * -0.5).toFloat())
        }

        override fun invoke(p1: Float): Float = apply(p1);
    }

    private class OutSineEase : (Float) -> Float {
        fun apply(xy: Float): Float {
            // Starts fast and ends slowly; input 0.5 gives sin(pi/4), about 0.71.
            return sin(xy * Math.PI / 2).toFloat()
        }

        override fun invoke(p1: Float): Float = apply(p1);
    }

}
