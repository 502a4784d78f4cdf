/*
 * Draws a two-unit-tall bar filled with lineColor across its whole bounds.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import app.theme.ThemeColors

class LineView(context: Context) : ValidatedLayout(context) {

    var lineColor: ArgbColor = ThemeColors.forest
        set(value) {
            // Skips the repaint when the colour is unchanged.
            if (field == value) return
            field = value
            invalidateGraphics()
        }

    override fun createChildren() {
        height = 2f
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, lineColor)
    }
}
