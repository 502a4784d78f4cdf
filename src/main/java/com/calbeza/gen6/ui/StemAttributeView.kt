/*
 * Uses a stem attribute as a key for a ContextualView. In onCreateChildren, the stem's string
 * under stemAttributeName is passed with moduleName and transformBy to the inherited
 * onChangedWithTransform. A new attribute name, or an attribute update that contains it, sets
 * labelChanged and requests another create pass. The stem setter moves the delegate registration
 * from the previous stem to the new one.
 */
package com.calbeza.gen6.ui

import android.content.Context
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.util.ModuleName

open class StemAttributeView(context: Context) : ContextualView(context), StemAware {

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
     * Must be assigned before the first create pass, since labelChanged starts true and
     * onCreateChildren reads it then.
     */
    lateinit var moduleName: ModuleName
    /**
     * Defaults to returning its input unchanged; passed along with every binding.
     */
    open var transformBy: ((String) -> String) = { text -> text }

    final override fun onDetachStem() {
        super.onDetachStem()
    }

    /**
     * Left open and empty, so a subclass may react to clearing; here the current binding stays.
     */
    override fun onStemCleared() {
        //ignore
    }

    final override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        // Only updates that contain this view's attribute cause a rebind.
        if (updateData.getString(stemAttributeName) != null) {
            labelChanged = true
            markNeedsCreate()
        }
    }

    /**
     * Starts true so the first create pass binds even without a stem or name change.
     */
    private var labelChanged = true
    override fun onCreateChildren() {
        if (labelChanged) {
            labelChanged = false

            // Falls back to an empty-string key when there is no stem, no data or no such
            // attribute.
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
