/*
 * A label view that makes its inner TextView single-line when the text, measured with the label's
 * paint, fits inside the view width, and lets it wrap to 50 lines otherwise.
 */
package com.calbeza.gen6.ui

import android.content.Context
import android.widget.TextView

open class FitTextView(context: Context): LabelView(context) {
    private val label2: TextView = TextView(context).apply {
        isSingleLine = false
    }

    override val label: TextView
        get() = label2

    override fun onLayoutRequested() {
        val textWidth = label.paint.measureText(text)

        // ceil rounds the converted text width up, so a text that overflows by a fraction still
        // wraps.
        if (kotlin.math.ceil(ValidatedLayout.fromPixels(textWidth)) < width) {
            label.isSingleLine = true
            label.maxLines = 1
        } else {
            label.isSingleLine = false
            label.maxLines = 50
        }

        super.onLayoutRequested()
    }
}
