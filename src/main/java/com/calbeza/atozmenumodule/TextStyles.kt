/*
 * Holds two module-wide text styles, bold in forest and regular in steel, both size 13 and
 * left-aligned; each is built by lazy on first access and the two getters return those same shared
 * instances.
 */
package com.calbeza.atozmenumodule

import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle

/**
 * Shared text styles, each created lazily on first use.
 */
private val boldTextStyle by lazy {
    TextStyle(
        typeface = Typeface.DEFAULT_BOLD,
        fontSize = 13F,
        color = ThemeColors.forest,
        alignment = Gravity.Left
    )
}

/**
 * Regular text style.
 */
private val regularTextStyle by lazy {
    TextStyle(
        typeface = Typeface.DEFAULT,
        fontSize = 13F,
        color = ThemeColors.steel,
        alignment = Gravity.Left
    )
}

internal fun getBoldStyle(): TextStyle = boldTextStyle

internal fun getRegularStyle(): TextStyle = regularTextStyle
