/*
 * Draws a transparent 12×16 view, hidden at first, whose only graphics are two joined one-unit
 * lines in the theme's sooty colour, forming a tick.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout

internal class CheckmarkView(context: Context): ValidatedLayout(context) {

    /**
     * The path runs from (0,8) down to (4,12), then up to (12,4), so it stays inside the 12-wide
     * box.
     */
    private val startPoint = Point2( 0f,8f)
    private val midPoint = Point2(4f,12f)
    private val endPoint = Point2( 12f,4f,)

    override fun createChildren() {
        markTransparent()
        height = 16f
        width = 12f
        visible = false
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) = with(graphics) {
        drawLine(ThemeColors.sooty, 1f, startPoint, midPoint)
        drawLine(ThemeColors.sooty, 1f, midPoint, endPoint)
    }
}
