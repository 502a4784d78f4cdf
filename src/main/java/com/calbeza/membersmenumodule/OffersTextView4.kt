/*
 * A label whose text comes from a stem's data under textAttribute. Setting offersText reloads the
 * offers, changing textAttribute re-reads the text from the stem, and the stem setter moves this
 * view's delegate from the old stem to the new one.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LabelView

open class OffersTextView4(context: Context) : LabelView(context), OffersTextSource, TextAttribute {

    override var transformBy: ((String) -> String)? = null
    override var offersText: String? = null
        set(value) {
            field = value
            reloadOffers()
        }
    override var textAttribute: HashedValue = HashedValue.defaultText()
        set(value) {
            field = value
            stem?.let { offersText = it.data.getString(textAttribute) }
        }

    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this)
            field = value
            val current = stem
            // Clearing the stem calls onDetachStem, which drops the user-data delegate that
            // createChildren added.
            if (current == null) onDetachStem()
            else current.addDelegate(this)
        }

    override fun onCreateChildren() {
        // When there is no stem, the base onCreateChildren is skipped.
        val stem = stem ?: return
        offersText = stem.data.getString(textAttribute)
        super.onCreateChildren()
    }

    override fun createChildren() {
        super.createChildren()
        DataRegistry.user.addDelegate(this)
    }

    override fun onDetachStem() {
        DataRegistry.user.removeDelegate(this)
    }
}
