/*
 * Lazily builds a regular 11-point pewter note style that is centred and wraps at word boundaries;
 * line spacing 17F / 11F is about 1.55.
 */
package com.calbeza.footermodule

import android.graphics.Typeface
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import app.theme.ThemeColors

internal val SmallNoteStyle: TextStyle by lazy {
    TextStyle(Typeface.DEFAULT,
        fontSize = 11F,
        color = ThemeColors.pewter,
        alignment = Gravity.Center,
        lineBreakMode = TextTruncation.WrapWord,
        lineSpacing = 17F / 11F)
}
