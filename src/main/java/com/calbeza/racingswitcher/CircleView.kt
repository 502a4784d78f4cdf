/*
 * Draws one teal oval on a transparent 50 by 50 view.
 */
package com.calbeza.racingswitcher

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.ShapeRenderer

internal class CircleView(context:Context) : ValidatedLayout (context) {
    override fun createChildren() {
        markTransparent()
        width = 50f
        height = 50f
    }

    /**
     * These bounds are fixed and do not follow the view's width or height.
     */
    private val bounds = Bounds(14f, 14f, 29f, 29f)
    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillOval(bounds, ThemeColors.teal)
    }
}
