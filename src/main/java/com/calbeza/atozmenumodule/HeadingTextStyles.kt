/*
 * Lazily builds one bold 13-point forest-coloured heading style and returns that same instance on
 * every call.
 */
package com.calbeza.atozmenumodule

import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle

private val headingStyle by lazy { TextStyle(Typeface.DEFAULT_BOLD, 13f, ThemeColors.forest, Gravity.Left) }
fun getHeadingTextStyle() = headingStyle
