/*
 * Lazily builds a regular 10-point pewter caption style that is centred and wraps at word
 * boundaries.
 */
package com.calbeza.footermodule

import android.graphics.Typeface
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import app.theme.ThemeColors

internal val CaptionStyle: TextStyle by lazy {
    // Unlike the ratio-based styles, lineSpacing here is the literal 4.5.
    TextStyle(
        typeface = Typeface.DEFAULT,
        fontSize = 10F,
        color = ThemeColors.pewter,
        alignment = Gravity.Center,
        lineBreakMode = TextTruncation.WrapWord,
        lineSpacing = 4.5F,
    )
}
