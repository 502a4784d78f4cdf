/*
 * Builds a full-width vertical stack with an offer row above a stake summary. Both children get
 * the stem this item holds at the moment createChildren runs, so stem must be set before then.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout

class MembersMenuItem2(context: Context): LayoutContainer(context), StemAware {
    override var stem: Stem? = null

    private val offerRow = OfferRow(context)

    override fun createChildren() {
        layout = verticalLayout(12f, 2f, 0f, -1f)
        percentWidth = WidthFraction.Full.value
        offerRow.percentWidth = WidthFraction.Full.value
        offerRow.stem = stem

        val stakeSummary = StakeSummaryView(context)
        stakeSummary.stem = stem

        appendChild(offerRow)
        appendChild(stakeSummary)
    }
}
