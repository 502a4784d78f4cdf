/*
 * A 50-unit-high row that shows a centred, khaki, 15-point localized label and draws a one-unit
 * bronze line near its top edge. createChildren fixes the height and adds the label.
 * onLayoutRequested then stretches the label to the full width and centres it vertically before
 * alignOps applies its alignment.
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
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.ModuleName

class ForgottenPasswordView(context: Context): ValidatedLayout(context) {

    companion object {
        private const val FORGOTTEN_KEY = "forgotten"
    }

    private val label = ContextualView(context).apply {
        autoSizeToTextHeight = true
        textFormat = TextStyle(Typeface.DEFAULT, 15f, ThemeColors.khaki, Gravity.Center)
        onChanged(FORGOTTEN_KEY, ModuleName.LoginModule)
    }

    /**
     * Start point of the drawn line, at (0, 1).
     */
    private val gradientStops = Point2(0f, 1f)
    /**
     * Lazy, so the width is captured at the first paint; later width changes don't move the line's
     * end.
     */
    private val endPoint by lazy { Point2(width, 1f) }

    override fun onLayoutRequested() {
        label.width = width
        // For example, a height of 50 and a text height of 18 give y = 25 - 9 = 16.
        label.y = ((height / 2) - (label.formatter.height / 2))
        alignOps.align(this, label)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawLine(ThemeColors.bronze, 1f, gradientStops, endPoint)
    }

    override fun createChildren() {
        height = 50f
        appendChild(label)
    }
}
