/*
 * Holds two shared text styles, each built on first access and reused afterwards. One is size 13,
 * right-aligned, in stone with line spacing 3; the other is size 16, centred, in cinder.
 */
package com.calbeza.cardstack

import android.graphics.Typeface
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import app.theme.ThemeColors

object TextStyles {
/**
 * Kotlin's lazy is synchronized by default, so concurrent first reads still build a single
 * instance.
 */
private val rightAlignedStyleLazy = lazy {
    TextStyle(
        typeface = Typeface.DEFAULT,
        fontSize = 13f,
        color = ThemeColors.stone,
        alignment = Gravity.Right,
        lineSpacing = 3f,
    )
}

private val centeredStyleLazy = lazy {
    TextStyle(
        typeface = Typeface.DEFAULT,
        fontSize = 16f,
        color = ThemeColors.cinder,
        alignment = Gravity.Center,
    )
}

val rightAlignedStyle: TextStyle
    get() = rightAlignedStyleLazy.value

val centeredStyle: TextStyle
    get() = centeredStyleLazy.value
}
