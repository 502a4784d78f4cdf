/*
 * Draws a rose X from two 1-wide lines on a transparent 50 by 50 view.
 */
package com.calbeza.racingswitcher

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer

internal class CrossView(context:Context) : ValidatedLayout(context) {
    override fun createChildren() {
        markTransparent()
        width = 50f
        height = 50f
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.drawLine(color, 1f, points[0], points[1])
        graphics.drawLine(color, 1f, points[2], points[3])
    }

    private val color: ArgbColor = ThemeColors.rose
    /**
     * Both lines cross at their shared midpoint 28,28, so the X is centred there and not in the
     * view, and the points stay the same whatever the size.
     */
    private var points = arrayOf(
        Point2(23f, 23f), Point2(33f, 33f),
        Point2(23f, 33f), Point2(33f, 23f))
}
