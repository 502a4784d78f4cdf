/*
 * Shows a horizontal row with a text label bound to the stem's label attribute. When a status
 * attribute arrives, the next onCreateChildren reads the stem's status, and if it looks up as
 * Complete, a checkmark icon is inserted before the label.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.horizontalLayout

class StatusLabel(context: Context) : LayoutContainer(context), StemAware {
    var label = OffersTextView4(context)
    private var statusChanged = true

    override var stem: Stem? = null

    fun showStatusPopup() {
        insertChild(CheckmarkIcon(context), 0)
        label.textFormat = OfferCardView2.subHeadingStyle
    }

    override fun onAttributesSet(node: Stem, attributes: AttributeSet) {
        // Any non-null status string marks the row for a recheck, whatever its value.
        attributes.getString(HashedValue.statusKey)?.let {
            statusChanged = true
        }

    }

    override fun onCreateChildren() {
        if (statusChanged) {
            // The flag is cleared before the check, so each status change is evaluated only once.
            statusChanged = false
            stem?.let { current ->
                val status = current.data.getString(HashedValue.statusKey)
                // A missing status is looked up as "3".
                if (SubscriptionStatus2.lookup(status ?: "3") == SubscriptionStatus2.Complete) {
                    showStatusPopup()
                }
            }
        }
    }

    override fun createChildren() {
        markTransparent()
        layout = horizontalLayout(15f, 0f, 0f, 15f, false)
        label.also {
            it.autoSizeToTextWidth = true
            it.height = 23f
            it.stem = stem
            it.textFormat = OfferCardView2.subHeadingStyle
            it.textAttribute = HashedValue.labelKey
            appendChild(it)
        }
    }
}
