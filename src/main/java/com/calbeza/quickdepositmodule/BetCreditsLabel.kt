/*
 * Title view labelled betcredits whose header shows the credit balance from each BalanceData
 * passed to onBalanceChanged.
 */
package com.calbeza.quickdepositmodule

import android.content.Context
import com.calbeza.gen6.util.BalanceData
import com.calbeza.gen6.util.CurrencyFormat

internal class BetCreditsLabel(context: Context) : QuickDepositTitleView(context) {

    var amount: String = ""

    override val text: String
        get() = "betcredits"

    override fun onBalanceChanged(model: BalanceData) {
        // A null credit is formatted as an empty string; the value passes through formatCurrency
        // and then format.
        headerText.text = CurrencyFormat.format(CurrencyFormat.formatCurrency(model.credit ?: ""))
    }
}
