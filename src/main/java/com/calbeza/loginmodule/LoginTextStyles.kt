/*
 * Holds shared text styles for the login screens, plus two lookup maps from a string key to a view
 * class.
 */
package com.calbeza.loginmodule

import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation

/**
 * Every property is created once, on first access to the object, and the same instances are shared
 * by all callers.
 */
object LoginTextStyles {
    /**
     * Each map has one entry under the key "1" and holds a class reference, not an instance:
     * firstTypeMap gives StemView and secondTypeMap gives FormattedTextView.
     */
    val firstTypeMap = mapOf("1" to StemView::class)
    val secondTypeMap = mapOf("1" to FormattedTextView::class)

    /**
     * primaryFormat and secondaryFormat differ only in colour. Both use natural alignment, unlike
     * the centered styles below.
     */
    val primaryFormat = TextStyle(
        typeface = Typeface.DEFAULT,
        fontSize = 16f,
        color = ThemeColors.khaki,
        alignment = Gravity.Natural
    )

    /**
     * Among the centered styles, only wrappedCaptionFormat sets a word-wrap break mode; it is one
     * point smaller than captionFormat and keeps the same line spacing.
     */
    val secondaryFormat = TextStyle(
        typeface = Typeface.DEFAULT,
        fontSize = 16f,
        color = ThemeColors.stone,
        alignment = Gravity.Natural
    )

    /** Title text - bold, centered */
    val titleFormat = TextStyle(
        typeface = Typeface.DEFAULT_BOLD,
        fontSize = 15f,
        color = ThemeColors.graphite,
        alignment = Gravity.Center
    )

    /** Body text - regular, centered */
    val bodyFormat = TextStyle(
        typeface = Typeface.DEFAULT,
        fontSize = 14f,
        color = ThemeColors.khaki,
        alignment = Gravity.Center
    )

    /** Link text - peach color, centered */
    val linkFormat = TextStyle(
        typeface = Typeface.DEFAULT,
        fontSize = 15f,
        color = ThemeColors.peach,
        alignment = Gravity.Center
    )

    /** Small caption text - centered */
    val captionFormat = TextStyle(
        typeface = Typeface.DEFAULT,
        fontSize = 13f,
        color = ThemeColors.khaki,
        alignment = Gravity.Center,
        lineSpacing = 3f
    )

    /** Wrapped caption text style - smaller, wraps long text */
    val wrappedCaptionFormat = TextStyle(
        typeface = Typeface.DEFAULT,
        fontSize = 12f,
        color = ThemeColors.khaki,
        alignment = Gravity.Center,
        lineBreakMode = TextTruncation.WrapWord,
        lineSpacing = 3f
    )

    /** Footnote text - smaller, centered */
    val footnoteFormat = TextStyle(
        typeface = Typeface.DEFAULT,
        fontSize = 12f,
        color = ThemeColors.obsidian,
        alignment = Gravity.Center,
        lineSpacing = 3f
    )
}
