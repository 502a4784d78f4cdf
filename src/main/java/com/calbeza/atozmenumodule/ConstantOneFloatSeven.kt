/*
 * Stateless singleton function that always returns 1f when invoked.
 */
package com.calbeza.atozmenumodule

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

object ConstantOneFloatSeven : Lambda<Float>(0), Function0<Float> {
    override fun invoke(): Float = 1f
}
