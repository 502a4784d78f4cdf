/*
 * Shows a centred, bold continue label in ivory over a plum rounded rectangle that fills the
 * section's rect. The label is fixed at 21 high and gets its text at construction. createChildren
 * marks the section transparent, sets a vertical layout and attaches the label.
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

internal class ContinueSection(context: Context) : LayoutContainer(context) {

    private val continueButton: ContextualView = ContextualView(context).apply {
        // The label's height is fixed at 21, unlike ContinueButton2's 45.
        height = 21f

        percentWidth = WidthFraction.Full.value

        textFormat = TextStyle(
            typeface = Typeface.DEFAULT_BOLD,
            fontSize = 15f,
            color = ThemeColors.ivory,
            alignment = Gravity.Center
        )

        onChanged(continueLabel, ModuleName.LoginModule)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.plum, 2f)
    }

    override fun createChildren() {
        markTransparent()

        // Unlike ContinueButton2's all-zero layout, this one passes 10 in the second and fourth
        // arguments.
        layout = verticalLayout(0f, 10f, 0f, 10f)

        appendChild(continueButton)
    }

    companion object {
        private const val continueLabel = "continue"
    }
}
