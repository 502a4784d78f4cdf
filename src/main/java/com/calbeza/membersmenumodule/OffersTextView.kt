/*
 * Shows a stem's title followed by its additional text and keeps that text current as the stem's
 * attributes change. Setting stem moves the delegate registration from the old stem to the new
 * one, and clearing it unregisters from the user registry. createChildren registers with the user
 * registry and fills the text once. Each later onAttributesSet recomputes it, and every offersText
 * assignment calls applyOffersText.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.FitTextView
import com.calbeza.gen6.ui.StemAware

open class OffersTextView(context: Context) : FitTextView(context), StemAware, OffersTextSource {
    override var stem: Stem? = null
        set(value) {
            // Detaches from the previous stem first, so only the current stem calls back.
            field?.removeDelegate(this)
            field = value
            stem?.let {
                it.addDelegate(this)
            } ?: run {
                onDetachStem()
            }
        }

    override var offersText: String? = null
        set(value) {
            field = value
            applyOffersText()
        }

    override var transformBy: ((String) -> String)? = null

    /**
     * This property is open, so a subclass can read its title from a different key.
     */
    open var titleAttribute: HashedValue = HashedValue.titleKey()
    var additionalTextAttribute: HashedValue = HashedValue.additionalTextKey()

    override fun onDetachStem() {
        DataRegistry.user.removeDelegate(this)
    }

    override fun createChildren() {
        super.createChildren()
        DataRegistry.user.addDelegate(this)
        stem?.let {
            // With no title the text is left unchanged. A missing additional text adds nothing, so
            // "Gold" plus none gives "Gold".
            val title = it.data.getString(titleAttribute) ?: return
            val additionalText = it.data.getString(additionalTextAttribute).orEmpty()
            val value = title + additionalText
            offersText = value
        }
    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        val title = stem.data.getString(titleAttribute) ?: return
        val additionalText = stem.data.getString(additionalTextAttribute).orEmpty()
        val value = title + additionalText
        offersText = value
    }
}
