/*
 * Builds the regular 14-point text style in the pewter theme colour with Natural gravity, used
 * lazily for the search placeholder.
 */
package com.calbeza.sitesearchmodule.legacy

import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle

internal object RegularTextFormatProvider : () -> TextStyle {
    override fun invoke(): TextStyle = TextStyle(
        Typeface.DEFAULT,
        14f,
        ThemeColors.pewter,
        Gravity.Natural
    )
}
