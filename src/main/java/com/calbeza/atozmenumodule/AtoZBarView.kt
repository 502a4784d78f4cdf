/*
 * Draws a bar filled with the theme's iron colour whose height is fixed at 45 units when its
 * children are created, not measured.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import app.theme.ThemeColors

internal class AtoZBarView(context: Context) : ValidatedLayout(context) {
    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.iron)
    }

    override fun createChildren() {
        height = 45f
    }
}
