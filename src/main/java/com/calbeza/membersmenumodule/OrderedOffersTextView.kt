package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue

class OrderedOffersTextView(context: Context): OffersTextView4(context), OfferTextOrderHolder {

    override var offerTextOrder: Int? = null
    override var textAttribute: HashedValue = HashedValue.OffersText

    override var offersText: String?
        get() = super.offersText
        set(value) {
            // Ignores the assigned value and takes the text from the stem instead. With no order
            // or stem, nothing changes.
            val i = offerTextOrder ?: return
            // the stem holds all offer texts separated by "~"; pick the one at this view's position
            val textList = stem?.data?.get(textAttribute)?.split("~") ?: return
            val list = textList.toMutableList()
            // An order past the end keeps the previous text. For "a~b", order 1 gives "b" and
            // order 2 changes nothing.
            if(list.size > i) {
                super.offersText = list[i]
            }
        }
}
