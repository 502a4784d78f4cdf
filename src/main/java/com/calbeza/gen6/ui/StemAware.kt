/*
 * Lets a view let go of its Stem. onStemRefresh removes the view as delegate and clears stem, and
 * for a LayoutContainer it also resets validation, notifies and detaches. onDetachStem does the
 * same and then walks the child views so nested stem-aware views also let go, and stem removal
 * triggers the same refresh.
 */
package com.calbeza.gen6.ui

import android.view.ViewGroup
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.StemListener
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.validation.ValidationState

interface StemAware: StemListener {
    var stem: Stem?

    fun onDetachStem() {
        onStemRefresh()

        if (this is ViewGroup) {
            detachStemsRecursively(this)
        } else {
            InfoReporter.log(LogGroup.GEN6_ENTRY, "Unable to recursiveDetachStem on $this)")
        }
    }

    fun onStemCleared() {

    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {

    }

    override fun onStemAdded(stem: Stem, insertStem: Stem) {

    }

    override fun onStemRemoved(stem: Stem) {

        onStemRefresh()
    }

    fun onStemRefresh() {
        // With no stem held nothing happens, so a second call does nothing.
        if (this.stem != null) {
            stem?.removeDelegate(this)
            this.stem = null

            if (this is LayoutContainer) {
                onStemCleared()
                validationState = ValidationState.Normal
                notifyPather()
                detach()
            }
        }

    }
}
