/*
 * Elastic easing curves that overshoot and oscillate near the start, the end or both ends of a 0–1
 * fraction. Each private object fixes an amplitude, a period and a phase shift of a quarter
 * period, and the companion exposes each ease as a (Float) -> Float.
 */
package com.calbeza.gen6.ui

import kotlin.math.pow
import kotlin.math.sin

class ElasticEasings {

    private object ElasticIn {

        private const val amplitude = 1.0f
        private const val period = 0.3f
        private const val phaseShift = 0.075f

        fun ease(fraction: Float): Float {
            // The endpoints are returned as given because the decaying formula does not land
            // exactly on 0 here; at fraction 0 it yields about -0.0005.
            return if (fraction == 0.0f || fraction == 1.0f) {
                fraction
            } else {
                val f = fraction - 1.0f
                (-(amplitude * 2.0.pow(10.0 * f) * sin((f - phaseShift) * (2.0f * Math.PI) / period))).toFloat()
            }
        }
    }

    private object ElasticOut {

        private const val amplitude = 1.0f
        private const val period = 0.3f
        private const val phaseShift = 0.075f

        fun ease(fraction: Float): Float {
            return if (fraction == 0.0f || fraction == 1.0f) {
                fraction
            } else {
                (1.0f + amplitude * 2.0.pow(-10.0 * fraction) * sin(((fraction - phaseShift) * (2.0f * Math.PI)) / period)).toFloat()
            }
        }
    }

    private object ElasticInOut {

        private const val amplitude = 1.0f
        private const val period = 0.45f
        private const val phaseShift = 0.1125f

        fun ease(fraction: Float): Float {
            return if (fraction == 0.0f || fraction == 1.0f) {
                fraction
            } else {
                // f runs from -1 to 1. Both branches give 0.5 at f = 0, where the quarter-period
                // phase shift makes the sine -1, so the curve is continuous at fraction 0.5.
                val f = 2.0f * fraction - 1.0f

                if (f < 0.0f) {
                    (-0.5 * (amplitude * 2.0.pow(10.0 * f) * sin((f.toDouble() - phaseShift) * (2.0f * Math.PI) / period))).toFloat()
                } else {
                    (1.0 + 0.5 * (2.0.pow(-10.0 * f) * sin((f.toDouble() - phaseShift) * (2.0f * Math.PI) / period))).toFloat()
                }
            }
        }
    }

    companion object {
        val elasticIn: (Float) -> Float = ElasticIn::ease
        val elasticOut: (Float) -> Float = ElasticOut::ease
        val elasticInOut: (Float) -> Float = ElasticInOut::ease
    }
}
