/*
 * Draws a round tan icon, 23 by 23, with a zinc tick on top. The tick is made of two strokes of
 * width 2 that join at the middle of three fixed points.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import app.theme.ThemeColors

class CheckmarkIcon2(context: Context) : ValidatedLayout(context) {

    private val points = arrayOf(
        Point2(6.9f, 12.584f),
        Point2(10.443f, 15.333f),
        Point2(16.100f, 8.433f)
    )

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // The oval is filled first so that both tick lines paint over it.
        graphics.fillOval(rect, ThemeColors.tan)
        // the tick is drawn as two line segments through the three points
        graphics.drawLine(ThemeColors.zinc, 2f, points[0],points[1])
        graphics.drawLine(ThemeColors.zinc, 2f, points[1],points[2])
    }

    override fun createChildren() {
        width = 23f
        height = 23f
        markTransparent()
    }

}
