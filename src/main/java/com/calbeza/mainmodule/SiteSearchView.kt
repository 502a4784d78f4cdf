package com.calbeza.mainmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout

/**
 * The search box of the loading page's search header: a rounded bar in the header's band, as
 * wide as the header sets it.
 */
internal class SiteSearchView(context: Context) : ValidatedLayout(context) {
    override fun createChildren() {
        height = 40f
        y = 15f
        markTransparent()
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.iron, 4f)
    }
}
