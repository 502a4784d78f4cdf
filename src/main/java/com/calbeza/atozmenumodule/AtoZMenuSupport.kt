/*
 * Shares one selection model across the module and lazily builds two 22-point left-aligned text
 * styles, a regular slate one and a bold ivory one.
 */
package com.calbeza.atozmenumodule

import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle

val selection: SelectionModel = SelectionModel()

private val regularStyle by lazy {
    TextStyle(Typeface.DEFAULT, 22f, ThemeColors.slate, Gravity.Left)
}

private val boldStyle by lazy {
    TextStyle(Typeface.DEFAULT_BOLD, 22f, ThemeColors.ivory, Gravity.Left)
}

fun getRegularTextStyle() = regularStyle

fun getBoldTextStyle() = boldStyle
