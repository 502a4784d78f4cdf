/*
 * Draws a thin divider in the theme's mauve colour, fixed at two units tall, and gives it a fixed
 * accessibility content description.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import app.theme.ThemeColors

class AtoZDividerView(context: Context) : ValidatedLayout(context) {
    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.mauve)
    }

    override fun createChildren() {
        height = 2f
        contentDescription = "clu"
    }
}
