/*
 * Paints a plain card back by filling the view's whole bounds with the theme's scrim colour, with
 * no children or other drawing.
 */
package com.calbeza.cardstack

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout

class CardBackView(context: Context) : ValidatedLayout(context) {

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.scrim)
    }
}
