/*
 * One-argument action that assigns each received float, unchanged, to the alpha of the captured
 * BitmapView.
 */
package com.calbeza.atozmenumodule

import com.calbeza.gen6.ui.BitmapView
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class SetAlphaAction(private val bitmapView: BitmapView) : Lambda<Unit>(1), Function1<Float, Unit> {
    override fun invoke(value: Float) {
        bitmapView.alpha = value
    }
}
