/*
 * Builds the regular 13-point left-aligned text style in oatmeal, shared lazily by every
 * RecentSearchRow through its companion object.
 */
package com.calbeza.sitesearchmodule.legacy

import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle

internal object RecentSearchTextFormatProvider : () -> TextStyle {
    override fun invoke(): TextStyle = TextStyle(
        Typeface.DEFAULT,
        13f,
        ThemeColors.oatmeal,
        Gravity.Left
    )
}
