/*
 * Shows one string attribute of a Stem as label text. Setting a stem, or an update that carries
 * the watched attribute, only flags a refresh. The text is then rebuilt lazily in onCreateChildren
 * through transformBy.
 */
package com.calbeza.gen6.ui

import android.content.Context
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem

open class StemTextView(context: Context) : LabelView(context), StemAware {
    override var stem = null as Stem?
        set(value: Stem?) {
            (field)?.removeDelegate(this)
            // The old stem was already unregistered above. Assigning null stops here and keeps the
            // current text.
            if (value != null) {
                value.addDelegate(this)
                needsTextUpdate = true
                markNeedsCreate()
            }
            field = value
        }

    private var needsTextUpdate = true

    open var transformBy: (String) -> String = { text -> text }

    open var stemAttributeName = HashedValue.defaultAttribute

    final override fun onStemCleared() {
        
    }

    final override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        if (updateData.getString(stemAttributeName) != null) {
            needsTextUpdate = true
            markNeedsCreate()
        }
    }

    override fun onCreateChildren() {
        if (needsTextUpdate) {
            needsTextUpdate = false
            // A missing stem or attribute yields transformBy of an empty string.
            text = (
                transformBy(stem?.data?.getString(stemAttributeName) ?: "")
            )
        }

        super.onCreateChildren()
    }
}
