/*
 * Shows two currency figures in one row: the title label shows the stem's value attribute and the
 * amount label shows its amount attribute. An attribute update that carries either key sets a
 * pending flag and requests re-creation. onCreateChildren then rewrites both texts and clears the
 * flag, while createChildren only sizes the row, styles the title and attaches both labels.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.CurrencyFormat

internal class AmountDisplay(
    context: Context
) : LayoutContainer(context), StemAware {

    override var stem: Stem? = null

    private var titleLabel = LabelView(context)
    private var amountLabel = RightAlignedLabel(context)

    /**
     * Starts true, so the first onCreateChildren pass fills both labels before any attribute
     * update arrives.
     */
    private var updatePending = true

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        // A value or amount update reformats, and it reformats both labels.
        if (updateData.getString(HashedValue.amountKey) != null || updateData.getString(HashedValue.valueKey) != null) {
            updatePending = true
            markNeedsCreate()
        }
    }

    override fun onCreateChildren() {
        if (updatePending) {
            // The separator falls back to '.' when unset, and a missing stem or attribute becomes
            // "0", so each label always gets formatted text.
            titleLabel.text = CurrencyFormat.format(CurrencyFormat.normalizeDecimals(DataRegistry.userSettings.currencyDecimalSeparator ?: '.', stem?.data?.getString(HashedValue.valueKey) ?: "0"))
            amountLabel.text = CurrencyFormat.format(CurrencyFormat.normalizeDecimals(DataRegistry.userSettings.currencyDecimalSeparator ?: '.', stem?.data?.getString(HashedValue.amountKey) ?: "0"))
            updatePending = false
        }
    }

    override fun createChildren() {
        height = 14f
        percentWidth = WidthFraction.Full.value
        titleLabel.apply {
            autoSizeToTextWidth = true
            autoSizeToTextHeight = true
            textFormat = TextStyle(Typeface.DEFAULT, 11f, ThemeColors.onyx, Gravity.Left)
        }
        appendChild(titleLabel)
        appendChild(amountLabel)
    }
}
