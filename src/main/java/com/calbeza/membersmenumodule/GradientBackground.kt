/*
 * View that paints its whole bounds as a rounded rectangle with a horizontal gradient from
 * startColor to endColor; neither color is changed here after construction.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout

class GradientBackground(context: Context) : ValidatedLayout(context) {

    private var startColor = ArgbColor(0x2D3130, 1f)
    private var endColor = ArgbColor(0x313533, 0f)

    /**
     * Stops at 0 and 1 stretch the gradient across the full width of rect, and the corners are
     * rounded by 2.
     */
    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawHorizontalGradientRoundRect(
            rect,
            startColor,
            endColor,
            floatArrayOf(0f, 1f),
            cornerRadius = 2f
        )
    }
}
