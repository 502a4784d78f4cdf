/*
 * Draws a close mark as two crossing lines of width 1 in the ash theme colour inside a fixed 45 by
 * 45 transparent view.
 */
package com.calbeza.headermodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout

class CloseIconView(context: Context) : ValidatedLayout(context) {

    /**
     * The diagonals join opposite corners of the square from 17 to 29, whose centre at 23 sits
     * near the middle of the 45-wide view.
     */
    private val diagonalOneStart = Point2(17f, 17f)
    private val diagonalOneEnd = Point2(29f, 29f)
    private val diagonalTwoStart = Point2(17f, 29f)
    private val diagonalTwoEnd = Point2(29f, 17f)

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawLine(ThemeColors.ash, 1f, diagonalOneStart, diagonalOneEnd)
        graphics.drawLine(ThemeColors.ash, 1f, diagonalTwoStart, diagonalTwoEnd)
    }

    override fun createChildren() {
        this.width = 45f; this.height = 45f
        markTransparent()
    }
}
