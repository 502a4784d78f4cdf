/*
 * Fills its whole rectangle with currentColor on each paint; both colour fields start as the ebony
 * theme colour.
 */
package com.calbeza.headermodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout

class ColorTransitionView(context: Context): ValidatedLayout(context) {

    var currentColor = ThemeColors.ebony
    /**
     * Painting reads only currentColor, so changing this alone does not alter the fill.
     */
    var targetColor = ThemeColors.ebony

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, currentColor)
    }
}
