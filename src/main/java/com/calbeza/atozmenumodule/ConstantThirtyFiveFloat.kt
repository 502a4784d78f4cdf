/*
 * Stateless singleton function that returns 35f on every call.
 */
package com.calbeza.atozmenumodule

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

object ConstantThirtyFiveFloat : Lambda<Float>(0), Function0<Float> {
    override fun invoke() = 35f
}
