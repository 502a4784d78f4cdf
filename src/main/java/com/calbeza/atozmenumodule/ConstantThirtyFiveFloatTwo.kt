/*
 * Stateless singleton function that always returns 35f when invoked.
 */
package com.calbeza.atozmenumodule

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

object ConstantThirtyFiveFloatTwo : Lambda<Float>(0), Function0<Float> {
    override fun invoke(): Float = 35f
}
