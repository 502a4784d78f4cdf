/*
 * Copies a TextStyle onto the TextPaint for both measuring and drawing, so text is sized and
 * painted with the same typeface, size, colour and alignment.
 */
package com.calbeza.gen6.ui

import android.graphics.Paint
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

internal class FormatSpan(private val format: TextStyle): MetricAffectingSpan() {

    private fun applyStyle(paint: TextPaint) {

        paint.typeface = format.typeface

        // The size is scaled by ValidatedLayout.density, so 12 at density 2.0 becomes 24.
        paint.textSize = format.fontSize * ValidatedLayout.density

        paint.color = format.color.argb

        paint.textAlign = when(format.alignment) {
            Gravity.Right -> Paint.Align.RIGHT
            else -> Paint.Align.LEFT
        }
    }

    override fun updateDrawState(ds: TextPaint) {

        applyStyle(ds)
    }

    override fun updateMeasureState(paint: TextPaint) {

        applyStyle(paint)
    }
}
