/*
 * Draws a small filled peach triangle pointing down, 11 by 5 units. It starts hidden and outside
 * layout, so its owner must position it and show it.
 */
package com.calbeza.quickdepositmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout

class CaretView(context: Context): ValidatedLayout(context) {

    /**
     * Points are computed from width and height on first access, so they only match the 11 by 5
     * size if createChildren has already run; the last point repeats the first to close the shape.
     */
    val caretPoints by lazy {
        arrayOf(
            Point2(0f, 0f),
            Point2(width, 0f),
            Point2(width / 2, height),
            Point2(0f, 0f))
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawPolygon(caretPoints, ThemeColors.peach)
    }

    override fun createChildren() {
        markTransparent()
        width = 11F
        height = 5F
        visible = false
        includeInLayout = false
    }
}
