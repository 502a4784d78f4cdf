/*
 * Wraps a PasscodeInputField in a rounded box drawn with a smoke fill and a border in borderColor.
 * Each layout pass resizes the field to the container's width before aligning it.
 */
package com.calbeza.loginmodule

import android.content.Context
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ValidatedLayout
import app.theme.ThemeColors

class PasscodeInputContainer(context: Context) : ValidatedLayout(context), InputFieldHost {

    override val inputField: PasscodeInputField = PasscodeInputField(context)

    override var borderColor: ArgbColor = ThemeColors.slate
        set(value) {
            field = value
            invalidateGraphics()
        }

    override fun onLayoutRequested() {
        inputField.markNeedsCreate()
        inputField.width = this.width
        ValidatedLayout.alignOps.align(this, inputField)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawRoundRectWithBorder(rect, ThemeColors.smoke, borderColor, 1f, 2f)
    }

    override fun createChildren() {
        markTransparent()
        appendChild(inputField)
    }
}
