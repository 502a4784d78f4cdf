/*
 * Paints a 25-unit-high bar at y 45 in ThemeColors.umber. Its width is taken from App.screenWidth
 * when createChildren runs, and the colour fills whatever rect the renderer passes in.
 */
package com.calbeza.mainmodule

import android.content.Context
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

internal class BarView(context: Context) : ValidatedLayout(context) {
    override fun createChildren() {
        height = 25f
        width = App.screenWidth
        y = 45f
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.umber)
    }
}
