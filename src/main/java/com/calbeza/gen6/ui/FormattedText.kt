/*
 * Wraps text in a SpannableString carrying one FormatSpan for the style across its whole length.
 */
package com.calbeza.gen6.ui

import android.text.SpannableString
import android.text.Spanned

internal class FormattedText(text: CharSequence, format: TextStyle) : SpannableString(text) {
    init {
        setSpan(FormatSpan(format), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }
}
