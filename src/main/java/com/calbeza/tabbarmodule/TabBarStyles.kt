/*
 * Holds shared tab label styles: both pairs are bold, size 10 and centred, and differ only in
 * colour. Each accessor returns the same stored instance.
 */
package com.calbeza.tabbarmodule

import android.graphics.Typeface
import com.calbeza.gen6.ui.ColorPair
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import app.theme.ThemeColors

object TabBarStyles {
    private val unselectedFormats = ColorPair(
        TextStyle(Typeface.DEFAULT_BOLD, 10f, ThemeColors.sepia, Gravity.Center),
        TextStyle(Typeface.DEFAULT_BOLD, 10f, ThemeColors.taupe, Gravity.Center)
    )
    private val selectedFormats = ColorPair(
        TextStyle(Typeface.DEFAULT_BOLD, 10f, ThemeColors.plum, Gravity.Center),
        TextStyle(Typeface.DEFAULT_BOLD, 10f, ThemeColors.indigo, Gravity.Center)
    )

    fun selectedStyles() = selectedFormats
    fun unselectedStyles() = unselectedFormats
}
