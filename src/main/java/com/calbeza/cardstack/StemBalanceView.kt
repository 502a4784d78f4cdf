/*
 * Builds a full-width horizontal row for a stem, with its title on the left half and the user's
 * balance on the right. The stem must be set before createChildren runs, because children are
 * built from its data. A missing stem leaves the row without layout or children. The balance
 * string comes from the user's balance data and a balance preference, falling back to the currency
 * symbol. After each layout pass the row aligns itself within its parent.
 */
package com.calbeza.cardstack

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayout
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.util.CurrencyFormat
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.applicationpreferences.BalancePreferences

/**
 * A row that shows the stem's title next to the user's current balance.
 */
class StemBalanceView(context: Context) : LayoutContainer(context), StemAware {
    override var stem: Stem? = null

    // Formatted balance when it is known and may be shown, otherwise the currency symbol.
    private val userCurrentBal: String
        get() = DataRegistry.user.balanceData.let {
            // A balance is formatted only when it exists and the balance preference is enabled for
            // the current user. Otherwise the let yields null and the elvis fallback below runs.
            if (it.balance != null && UserPreferences.initializeAdditionalPreferences<BalancePreferences>().isEnabledForCurrentUser) {
                return@let it.balance?.let { it1 -> CurrencyFormat.Companion.format(CurrencyFormat.Companion.formatCurrency(it1)) }
            }
            return@let null
        } ?: run {
            // If no currency symbol exists either, the missing symbol is logged and an empty
            // string is shown instead.
            CurrencyFormat.Companion.currencySymbol ?: run {
                InfoReporter.log(LogGroup.GENERAL_ENTRY, "Currency Symbol does not exist")
                ""
            }
        }

    override fun createChildren() {
        val stem = this.stem ?: return

        // The alignment callback does nothing when the parent is not a ValidatedLayout.
        layout = afterLayout(horizontalLayout(12f, 0f, 0f, 20f)) {
            val parentLayout = parent as? ValidatedLayout ?: return@afterLayout
            ValidatedLayout.alignOps.align(parentLayout, this)
        }

        percentWidth = WidthFraction.Full.value

        val titleText = HashedValue.titleOf(stem.data) ?: ""
        // The balance getter is read once here, so the label shows the value as of createChildren
        // and does not update afterwards.
        val balanceText = userCurrentBal

        AttributedTextView(context).also {
            it.percentWidth = WidthFraction.Half.value
            it.autoSizeToTextHeight = true
            // Two half-width children split the full-width row evenly.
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
