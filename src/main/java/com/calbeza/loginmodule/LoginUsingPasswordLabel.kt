/*
 * Draws a transparent header row of fixed height, with a bronze rule across its top and a bold,
 * centred, khaki text label looked up by key in the login module. The label is added once in
 * createChildren. Each layout pass centres it vertically using its formatter's height. The line's
 * right end is read from the current width, so it spans the row after any resize.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextFormat
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

class LoginUsingPasswordLabel(context: Context): ValidatedLayout(context) {

    /**
     * Fixed left end of the rule. It shares y = 1 with endPoint, so the line stays horizontal.
     */
    private val startPoint = Point2(0f, 1f)
    // Taken from the current width each time the line is drawn
    private val endPoint: Point2 get() = Point2(width, 1f)

    private val textView = ContextualView(context).apply {
        autoSizeToTextWidth = true
        autoSizeToTextHeight = true
        textFormat = TextFormat(Typeface.DEFAULT_BOLD, 15f, ThemeColors.khaki, Gravity.Center)
        onChanged(textKey, ModuleName.LoginModule)
    }

    override fun onLayoutRequested() {
        // Centres the text vertically. For example, with height 51 and a formatted text height of
        // 18, y = 25.5 − 9 = 16.5.
        textView.y = (height / 2) - (textView.formatter.height / 2)
        ValidatedLayout.alignOps.align(this, textView)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // This draws a 1-wide line at y = 1 along the top, ending at endPoint.
        graphics.drawLine(ThemeColors.bronze, 1f, startPoint, endPoint)
    }

    override fun createChildren() {
        height = 51f
        markTransparent()
        appendChild(textView)
    }

    companion object {
        private const val textKey = "loginusingpassword"
    }
}
