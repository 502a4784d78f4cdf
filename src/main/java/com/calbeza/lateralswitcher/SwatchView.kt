/*
 * Draws a transparent 50 by 50 view with a circle filled in bgColor inside a fixed inner
 * rectangle. It repaints only when the colour changes.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout

class SwatchView(context: Context): ValidatedLayout(context) {
    private val swatchRect = ScaledRectF(14f, 14f, 29f, 29f)

    override fun createChildren() {
        markTransparent()
        width = 50f
        height = 50f
    }

    var bgColor: ArgbColor = ThemeColors.ivory
        set(value) {
            // An equal colour returns early, so no redundant repaint is requested.
            if(value == field) return
            field = value
            invalidateGraphics()
        }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillOval(swatchRect, bgColor)
    }
}
