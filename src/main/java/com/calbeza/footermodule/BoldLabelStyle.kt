/*
 * Lazily builds a bold 10-point pewter style with natural alignment and line spacing 17F / 10F, or
 * 1.7; it matches BoldHeadingStyle except for the colour.
 */
package com.calbeza.footermodule

import android.graphics.Typeface
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import app.theme.ThemeColors

internal val BoldLabelStyle: TextStyle by lazy {
    TextStyle(
        typeface = Typeface.DEFAULT_BOLD,
        fontSize = 10F,
        color = ThemeColors.pewter,
        alignment = Gravity.Natural,
        lineSpacing = 17F / 10F
    )
}
