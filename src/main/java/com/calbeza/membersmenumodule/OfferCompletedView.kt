/*
 * Shows a completed offer as a row with a checkmark icon followed by offer text. createChildren
 * gives the row a horizontal layout with 5 and 5 padding and 10 spacing at full width. It lets the
 * text size itself to its content and hands the text view this view's stem and the OfferCompleted
 * order. The icon is appended first, so it comes before the text. Each stem callback defers to the
 * StemAware default.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import app.theme.ThemeColors

internal class OfferCompletedView(context: Context) : LayoutContainer(context), StemAware {

    private var offerText: OrderedOffersTextView = OrderedOffersTextView(context)
    private var offerIcon: CheckmarkIcon2 = CheckmarkIcon2(context)

    override fun createChildren() {
        layout = MenuLayouts.createHorizontalLayout(5f, 5f, horizontalSpacing = 10f)
        percentWidth = WidthFraction.Full.value

        offerText.textFormat = TextStyle(Typeface.DEFAULT, 13f, ThemeColors.dusk, Gravity.Center)
        offerText.autoSizeToTextHeight = true
        offerText.autoSizeToTextWidth = true
        // The stem is copied once, here. A stem assigned after createChildren does not reach
        // offerText, because the property has a plain backing field.
        offerText.stem = stem
        offerText.offerTextOrder = ReferralItem.OfferCompleted.order

        appendChild(offerIcon)
        appendChild(offerText)
    }

    override var stem: Stem? = null

    override fun onDetachStem() {
        super<StemAware>.onDetachStem()
    }

    override fun onStemCleared() {
        super<StemAware>.onStemCleared()
    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        super<StemAware>.onAttributesSet(stem, updateData)
    }

    override fun onStemAdded(stem: Stem, insertStem: Stem) {
        super<StemAware>.onStemAdded(stem, insertStem)
    }

    override fun onStemRemoved(stem: Stem) {
        super<StemAware>.onStemRemoved(stem)
    }

    override fun onStemRefresh() {
        super<StemAware>.onStemRefresh()
    }
}
