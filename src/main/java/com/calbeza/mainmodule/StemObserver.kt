/*
 * Listens to one Stem at a time and asks a weakly referenced Refreshable to refresh when the
 * stem's status attribute is set to "2" or when the stem is removed.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.StemAware
import java.lang.ref.WeakReference

class StemObserver : StemAware {
    /**
     * Held weakly so this observer does not keep the target alive; once the target is collected,
     * refresh is skipped.
     */
    var refreshTarget: WeakReference<Refreshable>? = null

    override var stem: Stem? = null
        set(value) {
            // Ignoring the same stem avoids registering twice, and the old stem is released before
            // the new one is subscribed.
            if (field == value) return
            field?.removeDelegate(this)
            field = value
            field?.addDelegate(this)
        }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        if (updateData.getString(HashedValue.statusKey) == "2") {
            refreshTarget?.get()?.refresh()
        }
    }

    override fun onStemAdded(oldStem: Stem, newStem: Stem) {
        super.onStemAdded(oldStem, newStem)
    }

    override fun onStemRemoved(stem: Stem) {
        refreshTarget?.get()?.refresh()
        super.onStemRefresh()
    }

    override fun onStemRefresh() {
        super.onStemRefresh()
    }

    override fun onDetachStem() {
        super.onDetachStem()
    }
}
