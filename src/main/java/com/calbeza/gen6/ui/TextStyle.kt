/*
 * Mutable bundle of typeface, size, colour, alignment, truncation and spacing; style stays null
 * unless given, and TextFormat aliases this class.
 */
package com.calbeza.gen6.ui

import android.graphics.Typeface

class TextStyle(
        var typeface: Typeface,
        var fontSize: Float,
        var color: ArgbColor,
        var alignment: Gravity,
        var lineBreakMode: TextTruncation = TextTruncation.TruncateTail,
        var lineSpacing: Float = 0f,
        var style: Int? = null
)

typealias TextFormat = TextStyle
