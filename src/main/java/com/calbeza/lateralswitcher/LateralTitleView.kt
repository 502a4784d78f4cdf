/*
 * A full-width header 45 units tall holding one auto-sizing, bold, left-aligned StemTextView,
 * which is bound to the same stem at creation. As a stem delegate, it forwards stem removal and
 * replacement to its StemChangeListener. On removal it also runs the StemAware default refresh and
 * then calls notifyPather.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import app.theme.ThemeColors

class LateralTitleView(context: Context): LayoutContainer(context), StemAware {

    val text = StemTextView(context)
    var delegate: StemChangeListener? = null

    override fun onStemRemoved(stem: Stem) {
        // The removal is reported to the listener as onStemAttached.
        delegate?.onStemAttached(stem)
        super<StemAware>.onStemRefresh()
        notifyPather()
    }

    override fun onStemAdded(stem: Stem, insertStem: Stem) {
        delegate?.onStemReplaced(stem, insertStem)
    }

    /**
     * Assigning a stem schedules no rebuild; text.stem receives it only when createChildren runs.
     */
    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this)
            if (value != null) {
                value.addDelegate(this)
            }
            field = value
        }

    override fun createChildren() {
        layout = verticalLayout()
        height = 45f
        percentWidth = WidthFraction.Full.value
        text.stem = stem
        text.autoSizeToTextWidth = true
        text.height = height
        text.textFormat = titleFormat
        appendChild(text)
    }

    companion object {
        private val titleFormat: TextStyle = TextStyle(Typeface.DEFAULT_BOLD, 13f, ThemeColors.ivory, Gravity.Left)
        fun getTitleFormat() = titleFormat
    }
}
