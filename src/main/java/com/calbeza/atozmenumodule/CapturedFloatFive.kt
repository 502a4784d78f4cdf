/*
 * Zero-argument function that returns the float it was constructed with.
 */
package com.calbeza.atozmenumodule

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class CapturedFloatFive(private val value: Float) : Lambda<Float>(0), Function0<Float> {
    override fun invoke(): Float = value
}
