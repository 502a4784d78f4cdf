/*
 * Makes a ValidatedLayout a Stem delegate: assigning stem takes this view off the old stem's
 * delegates and adds it to the new one before storing it. Each callback passes straight to the
 * superclass, and onStemCleared is the only one subclasses may override.
 */
package com.calbeza.gen6.ui

import android.content.Context
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.Stem

open class StemView(context: Context) : ValidatedLayout(context), StemAware {

    override var stem: Stem? = null
        set(value) {
            field?.let { it.removeDelegate(this) }
            value?.addDelegate(this)
            field = value
        }

    final override fun onDetachStem() {
        super.onDetachStem()
    }

    override fun onStemCleared() {
        super.onStemCleared()
    }

    final override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        super.onAttributesSet(stem, updateData)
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
