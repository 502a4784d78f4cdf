/*
 * Draws a small ivory chevron as two one-pixel lines on a transparent view sized 5 by 10.
 */
package com.calbeza.sitesearchmodule

import android.content.Context
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer
import app.theme.ThemeColors

internal class ChevronIcon (context: Context) : ValidatedLayout(context) {
    /**
     * The upper stroke runs from (0,0) to (5,5.4) and the lower stroke from (5,4.6) to (0,10), so
     * the two strokes overlap slightly around the tip at x = 5.
     */
    private val points = listOf(Point2(0f,0f), Point2(5f, 5.4f), Point2(5f,4.6f),
            Point2(0f, 10f))
    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.drawLine(ThemeColors.ivory, 1f, points[0], points[1])
        graphics.drawLine(ThemeColors.ivory, 1f, points[2], points[3])
    }

    override fun createChildren() {
        markTransparent()
        width = 5f
        height = 10f
    }
}
