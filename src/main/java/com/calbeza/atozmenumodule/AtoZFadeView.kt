/*
 * Provides a full-width, iron-coloured strip whose height tracks the app's top inset through an
 * observer. It is kept out of layout, so its owner must position it. animateAlpha either hides it
 * at once or shows it, fading in only when fadeEnabled is set.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

class AtoZFadeView(context: Context) : ValidatedLayout(context) {

    var fadeEnabled = false

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.iron)
    }

    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        App.addObserver(this) {
            height = it.topInset
        }
        includeInLayout = false
    }

    fun animateAlpha(reset: Boolean) {
        if (reset) {
            setAlpha(0f)
            return
        }
        // With fading off, alpha jumps straight to 1; otherwise it tweens from 0 to 1 with a 0.2
        // duration argument.
        if (fadeEnabled) tween(this::setAlpha, ZeroAlphaSupplier, OneAlphaSupplier, 0.2f) else setAlpha(1f)
    }

    private object ZeroAlphaSupplier: (() -> Float) {
        override fun invoke(): Float = 0f
    }
    private object OneAlphaSupplier: (() -> Float) {
        override fun invoke(): Float = 1f
    }
}
