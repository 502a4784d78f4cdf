/*
 * Lays out two auto-sized texts side by side: an offer description in the amount-earned order and
 * a bold amount from the same stem, shown as currency using the user's decimal separator.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.util.CurrencyFormat
import app.theme.ThemeColors

internal class OfferRow(context: Context) : LayoutContainer(context), StemAware {

    override var stem: Stem? = null

    private val offerText = OrderedOffersTextView(context)
    private val amountText = StemTextView(context)

    override fun createChildren() {
        layout = horizontalLayout(10f)

        offerText.autoSizeToTextHeight = true
        offerText.autoSizeToTextWidth = true
        offerText.textFormat = TextStyle(Typeface.DEFAULT, 13f, ThemeColors.gunmetal, Gravity.Left)
        // The stem is copied to both children here only; the row's stem has no setter, so it must
        // be set before createChildren runs.
        offerText.stem = stem
        offerText.offerTextOrder = ReferralItem.AmountEarned.order

        amountText.autoSizeToTextHeight = true
        amountText.autoSizeToTextWidth = true
        amountText.textFormat = TextStyle(Typeface.DEFAULT_BOLD, 14f, ThemeColors.onyx, Gravity.Left)
        amountText.stemAttributeName = HashedValue.amount
        amountText.stem = stem
        // Reads the row's stem each time the text is transformed; a missing separator falls back
        // to '.' and a missing amount formats as "0".
        amountText.transformBy = {
            CurrencyFormat.format(CurrencyFormat.normalizeDecimals((DataRegistry.userSettings.currencyDecimalSeparator ?: '.'), stem?.data?.getString(HashedValue.amount) ?: "0"))
        }

        appendChild(offerText)
        appendChild(amountText)
    }
}
