/*
 * Draws a rounded plum button holding one bold, centred ivory label. The label is built as a field
 * and added in createChildren. The container's vertical layout puts 10 above and 10 below the
 * 21-high label. paintGraphics fills the whole rect with a corner radius of 2.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

internal class ContinueButton(context: Context): LayoutContainer(context) {
    companion object {
        private const val CONTINUE_KEY = "continue"
    }

    private val continueLabel = ContextualView(context).apply {
        height = 21f
        percentWidth = WidthFraction.Full.value
        textFormat = TextStyle(Typeface.DEFAULT_BOLD, 15.0f, ThemeColors.ivory, Gravity.Center)
        // The label's text is bound through the "continue" key under the login module, not set as
        // a literal string.
        onChanged(CONTINUE_KEY, ModuleName.LoginModule)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.plum, 2f)
    }

    override fun createChildren() {
        markTransparent()
        layout = verticalLayout(top = 10f, bottom = 10f)
        appendChild(continueLabel)
    }
}
