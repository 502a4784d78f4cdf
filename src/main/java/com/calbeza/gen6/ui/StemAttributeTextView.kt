/*
 * Shows text found through a stem attribute. The stem's string under stemAttributeName is used as
 * a key, and onCreateChildren registers this view for that key in the moduleName registry with
 * transformBy, so later values reach AttributedTextView's onValueChanged as text. An attribute
 * update that carries the name, or a new attribute name, sets labelChanged and requests another
 * create pass. The stem setter moves the delegate registration from the old stem to the new one.
 */
package com.calbeza.gen6.ui

import android.content.Context
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.util.ModuleName

open class StemAttributeTextView(context: Context) : AttributedTextView(context), StemAware {

    override var stem: Stem? = null
        set(value) {
            field?.let { it.removeDelegate(this) }
            value?.addDelegate(this)
            if (stem != null) {
                labelChanged = true
                markNeedsCreate()
            }
            field = value
        }

    var stemAttributeName = HashedValue.create()
        set(value) {
            labelChanged = true
            markNeedsCreate()
            field = value
        }

    /**
     * Must be set before the first create pass, because labelChanged starts true and
     * onCreateChildren reads it then.
     */
    lateinit var moduleName: ModuleName
    /**
     * Identity by default; handed to the registry with each binding.
     */
    open var transformBy: ((String) -> String) = { text -> text }

    final override fun onDetachStem() {
        super.onDetachStem()
    }

    /**
     * Does nothing, so clearing the stem starts no rebinding.
     */
    final override fun onStemCleared() {
        //ignore
    }

    final override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        // Updates that lack this attribute are ignored and cost no create pass.
        if (updateData.getString(stemAttributeName) != null) {
            labelChanged = true
            markNeedsCreate()
        }
    }

    /**
     * Starts true so the first create pass binds even if no stem or name was ever set.
     */
    var labelChanged = true
    override fun onCreateChildren() {
        if (labelChanged) {
            labelChanged = false

            // A missing stem, data or attribute falls back to an empty-string key.
            val text = stem?.data?.getString(stemAttributeName) ?: ""

            onChangedWithTransform(text, moduleName, transformBy)
        }

        super.onCreateChildren()
    }

    final override fun onStemAdded(stem: Stem, newStem: Stem) {
        super.onStemAdded(stem, newStem)
    }

    final override fun onStemRemoved(stem: Stem) {
        super.onStemRemoved(stem)
    }

    final override fun onStemRefresh() {
        super.onStemRefresh()
    }

}
