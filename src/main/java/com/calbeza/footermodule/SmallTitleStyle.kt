/*
 * Lazily builds a regular 11-point pewter style with natural alignment; line spacing 40F / 11F is
 * about 3.64.
 */
package com.calbeza.footermodule

import android.graphics.Typeface
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import app.theme.ThemeColors

internal val SmallTitleStyle: TextStyle by lazy {
    TextStyle(
        typeface = Typeface.DEFAULT,
        fontSize = 11F,
        lineSpacing = 40F / 11F,
        color = ThemeColors.pewter,
        alignment = Gravity.Natural
    )
}
