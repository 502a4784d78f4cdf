/*
 * Draws an ivory X as two crossing one-pixel diagonals inside a transparent view sized 45 by 50,
 * and gives the view an accessibility description.
 */
package com.calbeza.sitesearchmodule

import android.content.Context
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer
import app.theme.ThemeColors

internal class CloseIcon(context: Context) : ValidatedLayout(context) {
    /**
     * Each diagonal spans the 12 by 12 square from (15,18) to (27,30), shifted by one pixel on
     * both axes, so the X covers (16,19) to (28,31).
     */
    private val diagStart1 = Point2(15f + 1f, 18f + 1f)
    private val diagEnd1 = Point2(27f + 1f, 30f + 1f)
    private val diagStart2 = Point2(15f + 1f, 30f + 1f)
    private val diagEnd2 = Point2(27f + 1f, 18f + 1f)
    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.drawLine(ThemeColors.ivory, 1f, diagStart1, diagEnd1)
        graphics.drawLine(ThemeColors.ivory, 1f, diagStart2, diagEnd2)
    }

    override fun createChildren() {
        width = 45f
        height = 50f
        markTransparent()
        contentDescription = "ssc"
    }

}
