/*
 * A full-width vertical container painted with a solid steel fill, with 15 spacing, 15 top and
 * bottom padding and 20 horizontal margin. The block passed to afterLayoutOnce copies the laid-out
 * height into savedHeight, which stays 0 until that block runs.
 */
package com.calbeza.quickdepositmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout

class TintedContainer(context: Context): LayoutContainer(context) {
    var savedHeight: Float = 0.0f
    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.steel)
    }
    override fun createChildren() {
        layout =  afterLayoutOnce(verticalLayout(spacing = 15f, top = 15f, horizontalMargin = 20f, bottom = 15f)){
            savedHeight = height
        }
        percentWidth = 1.0f
    }
}
