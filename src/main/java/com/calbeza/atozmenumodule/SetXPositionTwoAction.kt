/*
 * One-argument action that writes each received float into the captured item's x position.
 */
package com.calbeza.atozmenumodule

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class SetXPositionTwoAction(private val item: ClassificationItem) : Lambda<Unit>(1), Function1<Float, Unit> {
    override fun invoke(value: Float) {
        item.x = value
    }
}
