/*
 * Stateless singleton function that returns 1f on every call.
 */
package com.calbeza.atozmenumodule

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

object ConstantOneFloat : Lambda<Float>(0), Function0<Float> {
    override fun invoke(): Float = 1f
}
