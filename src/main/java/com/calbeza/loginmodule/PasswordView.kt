/*
 * Renders a plum rounded box holding one full-width, centered, bold smoke-colored text line. The
 * label is created once and bound through onChanged to the "authpassword" key of the login module.
 * paintGraphics fills the box background. createChildren sets a vertical layout with 10 top and
 * bottom padding and installs the label.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.TextFormat
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName

internal class PasswordView(context: Context) : LayoutContainer(context) {

    private val label = ContextualView(context).apply {
        height = 21f
        percentWidth = WidthFraction.Full.value
        textFormat = TextFormat(Typeface.DEFAULT_BOLD, 15.0f, ThemeColors.smoke, Gravity.Center)
        onChanged(AUTH_PASSWORD_KEY, ModuleName.LoginModule)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.plum, 2f)
    }

    override fun createChildren() {
        layout = verticalLayout(top = 10f, bottom = 10f)

        // Clearing first means a repeated createChildren call still leaves exactly one label
        // rather than appending duplicates.
        clearChildren()
        appendChild(label)
    }
    companion object{
        private const val AUTH_PASSWORD_KEY = "authpassword"
    }
}
