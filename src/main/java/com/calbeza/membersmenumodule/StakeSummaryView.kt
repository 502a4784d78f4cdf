/*
 * Shows a stem's current and target values as a progress bar followed by an amount display.
 * Attribute updates that touch either value set a refresh flag and request recreation. The bar is
 * then refilled from the stem's data during onCreateChildren.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout

internal class StakeSummaryView(context: Context) : LayoutContainer(context), StemAware {

    override var stem: Stem? = null
    private val summaryView = ProgressBarView(context)
    /**
     * Starts true so the first creation fills the bar.
     */
    private var needsRefresh = true

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        // Updates that carry neither value leave the bar untouched.
        if (updateData.getString(HashedValue.targetValueKey()) == null && updateData.getString(HashedValue.currentValueKey()) == null) {
            return
        }
        needsRefresh = true
        markNeedsCreate()
    }

    override fun createChildren() {
        layout = verticalLayout(5f, bottom = 10f)
        percentWidth = WidthFraction.Full.value

        // The amount display gets the stem held at creation time, and the bar is appended before
        // it.
        AmountDisplay(context).apply {
            this.stem = this@StakeSummaryView.stem
        }.also { appendChild(summaryView); appendChild(it) }
    }

    override fun onCreateChildren() {
        if (needsRefresh) {
            // A missing value falls back to 0.0; for example, a current value of "25" and no
            // target gives value 25.0 and maxValue 0.0.
            summaryView.value = this.stem?.data?.getString(HashedValue.currentValueKey())?.toDouble() ?: "0".toDouble()
            summaryView.maxValue = this.stem?.data?.getString(HashedValue.targetValueKey())?.toDouble() ?: "0".toDouble()
            needsRefresh = false
        }
    }
}
