/*
 * Lazily builds a regular 14-point ash style with natural alignment; line spacing 40F / 14F works
 * out to about 2.86.
 */
package com.calbeza.footermodule

import android.graphics.Typeface
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import app.theme.ThemeColors

internal val LargeTitleStyle: TextStyle by lazy {
    TextStyle(
        typeface = Typeface.DEFAULT,
        fontSize = 14F,
        lineSpacing = 40F / 14F,
        color = ThemeColors.ash,
        alignment = Gravity.Natural
    )
}
