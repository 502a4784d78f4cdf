/*
 * Paints a full-width vertical gradient from topColor to bottomColor, kept transparent and out of
 * layout. An App observer keeps its height at the top inset and its gradient rect at the usable
 * width and screen height, repainting on each update, and unsubscribe removes that observer.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.sportsbook.App

internal class GradientBackground(context: Context) : ValidatedLayout(context) {
    var bounds = ScaledRectF(0f,0f, App.usableWidth, App.heightDp)
    override fun createChildren() {
        percentWidth = WidthFraction.Full.value

        App.addObserver(this) {
            // The view is only as tall as the top inset, while the gradient rect spans the full
            // screen height.
            height = it.topInset
            bounds.setBounds(0f,0f, it.usableWidth, it.heightDp)
            invalidateGraphics()
        }

        includeInLayout = false
        markTransparent()
    }

    fun unsubscribe() {
        App.removeObserver(this)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawVerticalGradientRoundRect(bounds, topColor, bottomColor, GRADIENT_STOPS, 0f)
    }

    var topColor: ArgbColor = ThemeColors.ebony
        set(value) {
            // Equal colors return early, so reassigning the same color causes no repaint.
            if (field == value) return
            field = value
            invalidateGraphics()
        }
    var bottomColor: ArgbColor = ThemeColors.ebony
        set(value) {
            if(field == value) return
            field = value
            invalidateGraphics()
        }

    companion object {
        private val GRADIENT_STOPS = floatArrayOf(0.0f, 1.0f)
    }
}
