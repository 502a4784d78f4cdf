/*
 * Stateless singleton function that returns 0f on every call.
 */
package com.calbeza.atozmenumodule

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

object ZeroFloatFifteen : Lambda<Float>(0), Function0<Float> {
    override fun invoke() = 0f
}
