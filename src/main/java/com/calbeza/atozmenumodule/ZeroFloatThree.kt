/*
 * Stateless singleton function that always returns 0f when invoked.
 */
package com.calbeza.atozmenumodule

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

object ZeroFloatThree : Lambda<Float>(0), Function0<Float> {
    override fun invoke() = 0f
}
