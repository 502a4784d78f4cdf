/*
 * Builds a full-width horizontal row for a stem, with its title on the left half and its
 * currency-formatted value on the right. Children are created only once a stem is assigned.
 * Alignment to a ValidatedLayout parent happens after each layout pass.
 */
package com.calbeza.cardstack

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayout
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.util.CurrencyFormat

/**
 * A row that shows the stem's title next to its currency-formatted value.
 */
class StemTextView(context: Context) : LayoutContainer(context), StemAware, PopupComponent {

    override var stem: Stem? = null

    override fun createChildren() {
        // Without a stem, no layout or children are created.
        val stem = this.stem ?: return

        layout = afterLayout(horizontalLayout(12f, 0f, 0f, 20f)) {
            val parentLayout = parent as? ValidatedLayout ?: return@afterLayout
            ValidatedLayout.alignOps.align(parentLayout, this)
        }

        percentWidth = WidthFraction.Full.value

        // A missing title becomes an empty string.
        val titleText = HashedValue.titleOf(stem.data) ?: ""
        // A missing value is passed to CurrencyFormat.format as an empty string, so the label
        // shows whatever the formatter returns for empty input.
        val balanceText = CurrencyFormat.format(HashedValue.valueOf(stem.data) ?: "")
        AttributedTextView(context).also {
            it.percentWidth = WidthFraction.Half.value
            it.autoSizeToTextHeight = true
            it.textFormat = TextStyles.rightAlignedStyle
            it.text = titleText
        }.also {
            appendChild(it)
        }

        LabelView(context).also {
            it.percentWidth = WidthFraction.Half.value
            it.autoSizeToTextHeight = true
            it.textFormat = TextStyles.centeredStyle
            it.text = balanceText
        }.also {
            appendChild(it)
        }
    }

}
