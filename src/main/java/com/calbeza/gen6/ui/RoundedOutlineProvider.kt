/*
 * Builds a rounded-rectangle outline from layout units, multiplying each by
 * `ValidatedLayout.density`.
 */
package com.calbeza.gen6.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class RoundedOutlineProvider : ViewOutlineProvider() {

    var left: Float = 0f
    var top: Float = 0f
    var height: Float = 0f
    var right: Float = 0f
    var cornerRadius: Float = 0f

    override fun getOutline(view: View, outline: Outline) {
        // The bottom is computed as top + height, so top 10, height 20 and density 2 give a bottom
        // of 60 pixels.
        outline.setRoundRect((left * ValidatedLayout.density).toInt(), (top * ValidatedLayout.density).toInt(), (right * ValidatedLayout.density).toInt(), ((top + height) * ValidatedLayout.density).toInt(), cornerRadius * ValidatedLayout.density)
    }

}
