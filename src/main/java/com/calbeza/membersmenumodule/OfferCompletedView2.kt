/*
 * A full-width horizontal row with a checkmark icon followed by centred 13-point dusk text,
 * ordered by the OfferCompleted orderId. The stem is handed to the text view only once, in
 * createChildren, so it must be set before then.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction

internal class OfferCompletedView2(context: Context) : LayoutContainer(context), StemAware {

    private var offersText = OrderedOffersTextView(context)
    private var footer = CheckmarkIcon2(context)

    override var stem: Stem? = null

    override fun createChildren() {
        layout = MenuLayouts.createHorizontalLayout(heightPadding = 10f, verticalMargin = 15f, horizontalSpacing = 10f)
        percentWidth = WidthFraction.Full.value

        offersText.stem = stem
        offersText.textFormat = TextStyle(Typeface.DEFAULT, 13f, ThemeColors.dusk, Gravity.Center)
        offersText.autoSizeToTextHeight = true
        offersText.autoSizeToTextWidth = true
        offersText.offerTextOrder = OfferDetailField.OfferCompleted.orderId

        appendChild(footer)
        appendChild(offersText)
    }

    override var height: Float
        get() = super.height
        set(value) {
            // Setting an equal height does nothing; a new height marks the layout dirty so the row
            // is laid out again.
            if (height == value) return
            super.height = value
            markLayoutDirty()
        }
}
