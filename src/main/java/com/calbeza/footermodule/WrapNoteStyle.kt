/*
 * Lazily builds a regular 10-point pewter style with natural alignment that wraps at word
 * boundaries; it matches CaptionStyle, except that CaptionStyle is centred.
 */
package com.calbeza.footermodule

import android.graphics.Typeface
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import app.theme.ThemeColors

internal val WrapNoteStyle: TextStyle by lazy {
    TextStyle(
        typeface = Typeface.DEFAULT,
        fontSize = 10F,
        color = ThemeColors.pewter,
        alignment = Gravity.Natural,
        lineBreakMode = TextTruncation.WrapWord,
        lineSpacing = 4.5F,
    )
}
