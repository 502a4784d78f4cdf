/*
 * Zero-argument function that returns its constructor float, unchanged, on every call.
 */
package com.calbeza.atozmenumodule

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class CapturedFloatThree(private val value: Float) : Lambda<Float>(0), Function0<Float> {
    override fun invoke(): Float = value
}
