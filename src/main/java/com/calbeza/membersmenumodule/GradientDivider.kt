/*
 * Draws an 8-high divider strip, marked transparent, filled with a rounded horizontal gradient
 * running from crimson to pitch.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import app.theme.ThemeColors

internal class GradientDivider(context: Context) : ValidatedLayout(context) {
    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // Stops 0 and 1 put crimson at the left edge of rect and pitch at the right edge.
        graphics.drawHorizontalGradientRoundRect(
            rect,
            ThemeColors.crimson,
            ThemeColors.pitch,
            floatArrayOf(0.0f, 1.0f),
            2.0f
        )
    }

    override fun createChildren() {
        height = 8f
        markTransparent()
    }
}
