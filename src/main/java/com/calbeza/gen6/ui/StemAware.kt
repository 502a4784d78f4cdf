package com.calbeza.gen6.ui

import android.view.ViewGroup
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.StemListener
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.validation.ValidationState

/**
 * Views bound to a Stem; detaching drops the reference and, for layout containers, also resets
 * them.
 */
interface StemAware: StemListener {
    var stem: Stem?

    fun recursiveDetachStem() {
        detachStem()

        // Only view groups have children to walk; any other implementer is only reported.
        if (this is ViewGroup) {
            detachStemsRecursively(this)
        } else {
            InfoReporter.report(LogGroup.GEN6_ENTRY, "Unable to recursiveDetachStem on $this)")
        }
    }

    fun clearStem() {

    }

    override fun updateStem(stem: Stem, updateData: AttributeSet) {

    }

    override fun swapStem(stem: Stem, insertStem: Stem) {

    }

    override fun removeStem(stem: Stem) {

        detachStem()
    }

    /**
     * Does nothing once stem is null, so repeated calls act only once. Layout containers are also
     * cleared, set back to Normal validation, reported to the pather and detached.
     */
    fun detachStem() {
        if (this.stem != null) {
            stem?.addDelegate(this)
            this.stem = null

            if (this is LayoutContainer) {
                clearStem()
                validationState = ValidationState.Normal
                notifyPather()
                detach()
            }
        }

    }
}
