/*
 * Draws a continue control: a transparent strip 51 high with a bold, centred label. paintGraphics
 * draws a single line along the top of the strip.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextFormat
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.ModuleName

internal class ContinueButtonView(context: Context): ValidatedLayout(context) {

    private val gradient = Point2(0.0f, 1f)
    /**
     * This is computed on first access, so the line's end keeps the width the view had at that
     * first paint.
     */
    private val endPoint: Point2 by lazy { Point2(width, 1f) }

    private val label = ContextualView(context).apply {
        autoSizeToTextWidth = true
        autoSizeToTextHeight = true
        textFormat = TextFormat(Typeface.DEFAULT_BOLD, 15f, ThemeColors.khaki, Gravity.Center)
        onChanged(CONTINUE_LABEL, ModuleName.LoginModule)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawLine(ThemeColors.bronze, 1f, gradient, endPoint)
    }

    override fun createChildren() {
        height = 51f
        markTransparent()

        appendChild(label)
    }

    override fun onLayoutRequested() {
        // With a height of 51 and a label 20 high, y = 25.5 - 10 = 15.5. x is centred the same way
        // from the width.
        label.y = height / 2f - label.formatter.height / 2
        label.x = (width - label.formatter.width)/2f
    }

    companion object {
        private const val CONTINUE_LABEL = "continue"
    }
}
