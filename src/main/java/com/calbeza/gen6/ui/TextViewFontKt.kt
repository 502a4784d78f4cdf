/*
 * Sets a TextView's typeface, applying a style only when one is given.
 */
package com.calbeza.gen6.ui

import android.graphics.Typeface
import android.widget.TextView

@Suppress("DEPRECATION")
internal fun TextView.applyFont(font: Typeface?, style: Int?) =
    applyFontStyle(font, style)

private fun TextView.applyFontStyle(font: Typeface?, style: Int?) {
    // A null style assigns the font as it is; otherwise setTypeface applies the style to it.
    when {
        style == null -> typeface = font
        else -> setTypeface(font, style)
    }
}
