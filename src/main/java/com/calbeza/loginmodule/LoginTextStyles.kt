package com.calbeza.loginmodule

import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation

/**
 * Both maps have the single key "1", so a lookup with any other key returns null.
 */
val firstTypeMap = mapOf("1" to StemView::class)
val secondTypeMap = mapOf("1" to FormattedTextView::class)

/**
 * Primary and secondary formats match in face, size and justification; they differ only in colour.
 */
val primaryFormat = TextStyle(
    typeFace = Typeface.DEFAULT,
    textScale = 16f,
    textColor = ThemeColors.khaki,
    textJustification = Gravity.Natural
)

/**
 * Uses Gravity.Natural like primaryFormat, unlike the centred formats below.
 */
val secondaryFormat = TextStyle(
    typeFace = Typeface.DEFAULT,
    textScale = 16f,
    textColor = ThemeColors.stone,
    textJustification = Gravity.Natural
)

/** Title text - bold, centered */
val titleFormat = TextStyle(
    typeFace = Typeface.DEFAULT_BOLD,
    textScale = 15f,
    textColor = ThemeColors.graphite,
    textJustification = Gravity.Center
)

/** Body text - regular, centered */
val bodyFormat = TextStyle(
    typeFace = Typeface.DEFAULT,
    textScale = 14f,
    textColor = ThemeColors.khaki,
    textJustification = Gravity.Center
)

/** Link text - peach color, centered */
val linkFormat = TextStyle(
    typeFace = Typeface.DEFAULT,
    textScale = 15f,
    textColor = ThemeColors.peach,
    textJustification = Gravity.Center
)

/** Small caption text - centered */
val captionFormat = TextStyle(
    typeFace = Typeface.DEFAULT,
    textScale = 13f,
    textColor = ThemeColors.khaki,
    textJustification = Gravity.Center,
    lineSpacing = 3f
)

/** Wrapped caption text style - smaller, wraps long text */
val wrappedCaptionFormat = TextStyle(
    typeFace = Typeface.DEFAULT,
    textScale = 12f,
    textColor = ThemeColors.khaki,
    textJustification = Gravity.Center,
    textTruncation = TextTruncation.WrapWord,
    lineSpacing = 3f
)

/** Footnote text - smaller, centered */
val footnoteFormat = TextStyle(
    typeFace = Typeface.DEFAULT,
    textScale = 12f,
    textColor = ThemeColors.obsidian,
    textJustification = Gravity.Center,
    lineSpacing = 3f
)
