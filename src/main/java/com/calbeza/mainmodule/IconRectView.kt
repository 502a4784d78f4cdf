/*
 * Draws an oval filled with ThemeColors.iron inside the rect it is given.
 */
package com.calbeza.mainmodule

import android.content.Context
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import app.theme.ThemeColors

internal class IconRectView(context: Context) : ValidatedLayout(context) {
    override fun createChildren() {
        // Fixed 30 by 30 size; the oval fills whatever bounds arrive as rect.
        height = 30F
        width = 30F
        // The view is marked transparent, so the oval is drawn with nothing filled in behind it.
        markTransparent()
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillOval(rect, ThemeColors.iron)
    }
}
