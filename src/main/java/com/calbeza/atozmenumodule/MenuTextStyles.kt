/*
 * Supplies the one 22-size, left-aligned slate TextFormat used by menu buttons; it is built on the
 * first read of menuTextStyle and then shared by every caller.
 */
package com.calbeza.atozmenumodule

import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextFormat

internal object MenuTextStyles{
    private val textStyle by lazy { textStyleProvider.invoke() }

    private val textStyleProvider = object: () -> TextFormat{
        override fun invoke(): TextFormat {
            return TextFormat(Typeface.DEFAULT, 22.0f , ThemeColors.slate, Gravity.Left)
        }
    }

    val menuTextStyle get() = textStyle
}
