/*
 * Zero-argument action that moves the captured ClassificationItem back to x position 0.
 */
package com.calbeza.atozmenumodule

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class ResetXPositionAction(private val item: ClassificationItem) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        item.x = 0f
    }
}
