/*
 * Builds a full-width vertical container holding one StemTitleView for the assigned stem and
 * forwards taps on that title to delegate as onTap; stem must be set before createChildren runs.
 */
package com.calbeza.cardstack

import android.content.Context
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout

/**
 * Stem card component that displays the stem title.
 * Taps on the title are forwarded to [delegate].
 */
class TappableCardView(context: Context) : LayoutContainer(context), StemAware {
    var delegate: TapListener? = null
    override var stem: Stem? = null

    override fun createChildren() {
        // Without a stem this returns before layout or width are set, leaving the container empty.
        val currentStem = stem ?: return

        layout = verticalLayout(spacing = 10f)
        percentWidth = WidthFraction.Full.value

        val titleView = StemTitleView(context)
        titleView.tapHandler = {
            delegate?.onTap()
        }

        titleView.stem = currentStem
        titleView.width = width
        appendChild(titleView)
    }

}
