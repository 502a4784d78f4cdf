/*
 * Reads the shared FloatRef on each call, so later writes to its element are seen.
 */
package com.calbeza.atozmenumodule

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class CapturedSliderValue(private val sliderValue: Ref.FloatRef) : Lambda<Float>(0), Function0<Float> {
    override fun invoke(): Float = sliderValue.element
}
