/*
 * Lazily builds a regular 12-point linen style, centred, and leaves line spacing and line breaking
 * at the TextStyle defaults.
 */
package com.calbeza.footermodule

import android.graphics.Typeface
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import app.theme.ThemeColors

internal val SubtitleStyle: TextStyle by lazy {
    TextStyle(
        typeface = Typeface.DEFAULT,
        fontSize = 12F,
        color = ThemeColors.linen,
        alignment = Gravity.Center,
    )
}
