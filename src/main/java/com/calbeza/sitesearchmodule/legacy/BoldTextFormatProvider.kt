/*
 * Builds the bold 18-point text style in the smoke theme colour with Natural gravity, called once
 * through a lazy delegate.
 */
package com.calbeza.sitesearchmodule.legacy

import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle

internal object BoldTextFormatProvider : () -> TextStyle {
    override fun invoke(): TextStyle = TextStyle(
        Typeface.DEFAULT_BOLD,
        18f,
        ThemeColors.smoke,
        Gravity.Natural
    )
}
