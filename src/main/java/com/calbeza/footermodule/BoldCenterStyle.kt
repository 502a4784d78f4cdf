/*
 * Lazily builds a bold 10-point pewter style with natural alignment, created on first access and
 * then reused.
 */
package com.calbeza.footermodule

import android.graphics.Typeface
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import app.theme.ThemeColors

internal val BoldCenterStyle: TextStyle by lazy {
    TextStyle(Typeface.DEFAULT_BOLD, fontSize = 10F, color = ThemeColors.pewter, alignment = Gravity.Natural)
}
