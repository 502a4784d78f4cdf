/*
 * A text view that shows one "~"-separated segment of the stem's title, chosen by offerTextOrder.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue

class SplitOffersTextView(context: Context) : OffersTextView(context), OfferTextOrderHolder {

    override var titleAttribute: HashedValue = HashedValue.titleKey

    override var offerTextOrder: Int? = null
    override var offersText: String?
        get() = super.offersText
        set(value) {
            // The assigned value is ignored. The text is always re-read from the stem.
            val order = offerTextOrder ?: return

            val text = this.stem?.data?.getString(titleAttribute)?.split("~")?.toMutableList() ?: return

            // For example, title "A~B~C" with order 1 shows "B". Order 3, a null order or a
            // missing title leave the text unchanged.
            if (text.size <= order) return
            super.offersText = text[order]
        }
}
