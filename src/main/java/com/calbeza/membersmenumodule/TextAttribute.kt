/*
 * Provides a default onAttributesSet that copies the updated string stored under textAttribute
 * into offersText.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.StemAware

interface TextAttribute: StemAware, OffersTextHolder {
    var textAttribute: HashedValue

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        val value = updateData.getString(textAttribute)
        // If the update does not contain that attribute, the current text stays as it is.
        value?.let {
            offersText = it
        }
    }
}
