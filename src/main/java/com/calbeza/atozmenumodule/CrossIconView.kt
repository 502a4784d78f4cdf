/*
 * Draws a transparent 45-by-45 view holding an X made of two 1-unit linen lines.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer

class CrossIconView(context: Context) : ValidatedLayout(context) {

    /**
     * Points 0 and 1 form one diagonal and points 2 and 3 the other, both spanning the 17 to 29
     * square near the centre.
     */
    private val dotPoints = arrayOf(
            Point2(17f, 17f),
            Point2(29f, 29f),
            Point2(17f, 29f),
            Point2(29f, 17f))

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawLine(ThemeColors.linen, 1f, dotPoints[0], dotPoints[1])
        graphics.drawLine(ThemeColors.linen, 1f, dotPoints[2], dotPoints[3])
    }

    override fun createChildren() {
        // Only the two lines are painted over the parent.
        markTransparent()
        width = 45f
        height = 45f
    }

}
