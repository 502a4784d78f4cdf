/*
 * Draws a 23 by 23 checkmark badge: a tan filled oval across the paint rect, with two graphite
 * strokes through three fixed points. The check's point coordinates all lie inside that 23 by 23
 * box.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout

internal class CheckmarkIcon(context: Context) : ValidatedLayout(context) {

    private val points = arrayOf(Point2(6.9f, 12.584f), Point2(10.443f, 15.333f), Point2(16.1f, 8.433f))

    /**
     * The oval goes first so that the strokes are drawn on top of it; the shared middle point
     * joins the two strokes into one bent line.
     */
    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillOval(rect, ThemeColors.tan)

        graphics.drawLine(
            ThemeColors.graphite, 1f, points[0], points[1]
        )
        graphics.drawLine(
            ThemeColors.graphite, 1f, points[1], points[2]
        )
    }

    /**
     * The size is fixed here, not measured, so every instance lays out at 23 by 23.
     */
    override fun createChildren() {
        width = 23f
        height = 23f
        markTransparent()
    }
}
