/*
 * Lazily builds a bold 10-point butter-coloured style with natural alignment; line spacing 17F /
 * 10F evaluates to 1.7.
 */
package com.calbeza.footermodule

import android.graphics.Typeface
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import app.theme.ThemeColors

internal val BoldHeadingStyle: TextStyle by lazy {
    TextStyle(Typeface.DEFAULT_BOLD, fontSize = 10F, color = ThemeColors.butter, alignment = Gravity.Natural, lineSpacing = 17F / 10F)
}
