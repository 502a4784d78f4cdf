/*
 * A text view whose reported width never drops below minWidth, e.g. a natural width of 120 with
 * minWidth 200 reports 200.
 */
package com.calbeza.tabbarmodule

import android.content.Context
import com.calbeza.gen6.ui.AttributedTextView

class TabLabel(context: Context) : AttributedTextView(context) {
    var minWidth: Float = 0f
    override var width: Float
        get() {
            return if (super.width > minWidth) super.width else minWidth
        }
        set(value) {
            super.width = value
        }
}
