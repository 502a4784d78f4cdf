/*
 * Draws a small right-pointing chevron in a fixed 35 by 45 transparent box, reusing two point
 * objects for both strokes.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout

internal class DividerView(context : Context) : ValidatedLayout(context) {
    private val startPoint = Point2(0f, 0f)
    private val endPoint = Point2(0f, 0f)

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        startPoint.x = (rect.width() / 2) - 1
        startPoint.y = (rect.height() / 2) - 5

        endPoint.x = (rect.width() / 2) + 5
        endPoint.y = rect.height() / 2

        graphics.drawLine(
            color = ThemeColors.gunmetal,
            width = 1f,
            from = startPoint,
            to = endPoint
        )
        // Only startPoint's y moves, mirroring the first stroke below the centre: at 35 by 45 the
        // points run (16.5, 17.5) to (22.5, 22.5) to (16.5, 27.5).
        startPoint.y = (rect.height() / 2) + 5
        graphics.drawLine(
            color = ThemeColors.gunmetal,
            width = 1f,
            from = endPoint,
            to = startPoint
        )
    }

    override fun createChildren() {
        width = 35f
        height = 45f
        markTransparent()
    }
}
