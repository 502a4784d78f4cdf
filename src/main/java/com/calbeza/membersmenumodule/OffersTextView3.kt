package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.FitTextView

/**
 * Shows the stem's text under textAttribute; onDetachStem is final so the user-change delegate is
 * always removed the same way.
 */
open class OffersTextView3(context: Context) : FitTextView(context), OffersTextSource, TextAttribute {

    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this)
            field = value
            // Without a stem the view stops listening to user changes
            stem?.let { it.addDelegate(this) } ?: onDetachStem()
        }
    override var offersText: String? = null
        set(value) {
            field = value
            // Notifies on every assignment, even when the value is unchanged.
            applyOffersText()
        }
    override var textAttribute: HashedValue = HashedValue.offersText
        set(value) {
            field = value
            // Re-reads the text from the current stem under the new attribute; with no stem the
            // previous offersText stays.
            stem?.let { offersText = it.data.getString(textAttribute) }
        }
    override var transformBy: ((String) -> String)? = null

    override fun createChildren() {
        super.createChildren()
        DataRegistry.user.addDelegate(this)
        stem?.let { offersText = it.data.getString(textAttribute) }
    }

    final override fun onDetachStem() {
        DataRegistry.user.removeDelegate(this)
    }
}
