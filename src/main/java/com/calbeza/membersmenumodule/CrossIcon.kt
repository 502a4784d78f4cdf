/*
 * Draws a gunmetal cross of two 1-unit diagonal lines through the centre of a transparent view
 * that is 45 by 45.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout

internal class CrossIcon(context: Context) : ValidatedLayout(context) {
    /**
     * Both points are reused on every paint, and paintGraphics overwrites them before each line is
     * drawn.
     */
    private val innerRect = Point2(0f, 0f)
    private val outerRect = Point2(0f, 0f)

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        val borders = 5f
        innerRect.x = rect.width() / 2 - borders
        innerRect.y = rect.height() / 2 - borders
        outerRect.x = rect.width() / 2 + borders
        outerRect.y = rect.height() / 2 + borders
        graphics.drawLine(ThemeColors.gunmetal, 1f, innerRect, outerRect)
        // Only the y values change here, which gives the other diagonal: at 45 by 45 the lines run
        // from (17.5,17.5) to (27.5,27.5), then from (17.5,27.5) to (27.5,17.5).
        innerRect.y = rect.width() / 2 + borders
        outerRect.y = rect.height() / 2 - borders
        graphics.drawLine(ThemeColors.gunmetal, 1f, innerRect, outerRect)
    }

    override fun createChildren() {
        width = 45f
        height = 45f
        markTransparent()
    }
}
