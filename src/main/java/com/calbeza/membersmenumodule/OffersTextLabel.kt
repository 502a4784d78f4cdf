/*
 * Picks one tilde-separated segment of the stem's text attribute by offerTextOrder. When read, it
 * fills [TotalPerYearAmount] with the currency-formatted totalPerYearAmount.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.util.CurrencyFormat

internal class OffersTextLabel(context: Context) : MultiOfferTextView(context) {
    override var offersText: String?
        get() {
            var text = super.offersText ?: return null

            val formattedTurnover = CurrencyFormat.format(stem?.data?.getString(HashedValue.totalPerYearAmount) ?: "")
            text = text.replace("[TotalPerYearAmount]", formattedTurnover)

            return text
        }
        set(value) {
            // The incoming value is not used, and the segment is read from the stem instead. For
            // "a~b~c", offerTextOrder 1 stores "b", while an index of 3 or more leaves the
            // previous text.
            val index = offerTextOrder ?: return
            val message = stem?.data?.getString(textAttribute)?.split("~") ?: return
            val list = message.toMutableList()
            if (list.size > index) {
                super.offersText = list[index]
            }
        }
}
