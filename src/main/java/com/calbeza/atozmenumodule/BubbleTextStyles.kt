/*
 * Lazily builds one bold 13-point onyx text style and returns that same instance on every call.
 */
package com.calbeza.atozmenumodule

import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle

private val bubbleStyle by lazy { TextStyle(Typeface.DEFAULT_BOLD, 13f, ThemeColors.onyx, Gravity.Left) }
fun getBubbleTextStyle() = bubbleStyle
