/*
 * Holds the provider class lookups and a shared set of text styles built from system typefaces and
 * theme colours.
 */
package com.calbeza.mainmodule

import android.graphics.Typeface
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import kotlin.reflect.KClass
import app.theme.ThemeColors

object TextStyles {

/**
 * Both provider maps hold only the key "1", so any other key finds no class.
 */
val primaryProviders: Map<String, KClass<StemLayoutView>> = mapOf(
		"1" to StemLayoutView::class)

val secondaryProviders: Map<String, KClass<LinkifiedTextView>> = mapOf(
		"1" to LinkifiedTextView::class)

/**
 * Each style is built on first access and then reused, so theme colours are read at that moment.
 */
val centeredBody by lazy { TextStyle(Typeface.DEFAULT, 15f, ThemeColors.graphite, Gravity.Center) }
/**
 * Same arguments as centeredBody, yet a separate instance.
 */
val regularCaption by lazy { TextStyle(Typeface.DEFAULT, 15f, ThemeColors.graphite, Gravity.Center) }
val boldCaption by lazy { TextStyle(Typeface.DEFAULT_BOLD, 15f, ThemeColors.smoke, Gravity.Center) }
val smallLeft by lazy { TextStyle(Typeface.DEFAULT, 12f, ThemeColors.graphite, Gravity.Left) }
val secondaryCaption by lazy { TextStyle(Typeface.DEFAULT, 15f, ThemeColors.plum, Gravity.Center) }
val largeLeft by lazy { TextStyle(Typeface.DEFAULT, 20f, ThemeColors.graphite, Gravity.Left) }
val wrappedSmall by lazy {
	// Only this style passes word-wrap truncation and a trailing 3F argument.
	TextStyle(Typeface.DEFAULT, 12f, ThemeColors.graphite, Gravity.Center,
			TextTruncation.WrapWord, 3F)
}
val boldSmall by lazy { TextStyle(Typeface.DEFAULT_BOLD, 12f, ThemeColors.obsidian, Gravity.Center) }
}
