/*
 * Lays out a full-width horizontal row holding one attributed text view, which shows the stem's
 * Text value in the centred style and is sized to its text height; nothing is built without a
 * stem.
 */
package com.calbeza.cardstack

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout

class StemTextCard(context: Context) : LayoutContainer(context), StemAware {


    override var stem: Stem? = null

    override fun createChildren() {
        val stem = stem ?: return

        layout = horizontalLayout(verticalMargin = 12f)

        percentWidth = WidthFraction.Full.value

        val textView = AttributedTextView(context)
        // A stem with no Text value shows an empty string rather than null.
        textView.text = stem.data.getString(HashedValue.Text) ?: ""
        textView.textFormat = TextStyles.centeredStyle
        textView.autoSizeToTextHeight = true
        textView.percentWidth = WidthFraction.Full.value

        appendChild(textView)
    }
}
