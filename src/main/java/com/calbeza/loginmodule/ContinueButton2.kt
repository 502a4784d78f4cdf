/*
 * Builds a button with a bold, centred continue label across its full width and a plum rounded
 * rectangle behind it. The label's text is set at construction. createChildren fixes the label at
 * 45 high and attaches it, and paintGraphics fills the container's own rect. The class has no tap
 * logic of its own, so an owner such as PasscodeSetView supplies a tapHandler.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName

internal class ContinueButton2(context: Context) : LayoutContainer(context) {

    private val continueButton: ContextualView = ContextualView(context).apply {
        percentWidth = WidthFraction.Full.value

        textFormat = TextStyle(
            typeface = Typeface.DEFAULT_BOLD,
            fontSize = 15f,
            color = ThemeColors.smoke,
            alignment = Gravity.Center
        )

        onChanged(continueText, ModuleName.LoginModule)
    }

    override fun createChildren() {
        layout = verticalLayout(0f, 0f, 0f, 0f)

        markTransparent()

        // The label's fixed 45 height, not its text size, decides how tall the button is.
        continueButton.height = 45f

        // This is the Android accessibility description, so anything that finds the button by it
        // depends on this exact value.
        contentDescription = "lpcb"

        appendChild(continueButton)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // Fills the whole container rect in plum with a rounded corner value of 2, drawn behind
        // the label.
        graphics.fillRoundRect(rect, ThemeColors.plum, 2f)
    }

    companion object {
        private const val continueText = "continue"
    }
}
