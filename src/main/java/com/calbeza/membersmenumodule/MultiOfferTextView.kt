/*
 * Shows a single entry from a "~"-separated list of offer texts in the stem data. The entry is
 * picked by offerTextOrder, and the attribute read is offerTexts unless textAttribute is
 * reassigned.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue

open class MultiOfferTextView(context: Context) : OffersTextView3(context), OfferTextOrderHolder {
    override var offerTextOrder: Int? = null

    private var textAttribute3 : HashedValue = HashedValue.offerTexts()

    override var textAttribute: HashedValue
        get() = textAttribute3
        set(value) {
            textAttribute3 = value
        }
    override var offersText: String?
        get() = super.offersText
        set(value) {
            // The value being assigned is ignored and the entry is re-read from data. For example,
            // "a~b~c" with order 1 shows "b". A null order, stem or string, or an index past the
            // end, leaves the shown text unchanged.
            val index = offerTextOrder ?: return
            val offerTextList = stem?.data
                ?.getString(textAttribute)
                ?.split("~", ignoreCase = false, limit = 0) ?: return
            val offerText = offerTextList.toMutableList() as ArrayList<String>

            if(offerText.size > index) {
                super.offersText = offerText[index]
            }
        }
}
