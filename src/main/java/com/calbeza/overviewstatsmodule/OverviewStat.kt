/*
 * Base class for stats that compute a fixture's sort value and act as StemAware delegates of
 * stems. Subclasses override setSortOrder and onAttributesSet, while the stem lifecycle callbacks
 * are final.
 */
package com.calbeza.overviewstatsmodule

import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.StemAware
import java.lang.ref.WeakReference

open class OverviewStat : StemAware {
    final override var stem: Stem? = null

    /**
     * Setting a reference registers this stat as a delegate of that fixture's stem.
     */
    open var statRef: WeakReference<Fixture>? = null
        set(value) {
            field = value
            value?.get()?.stem?.addDelegate(this)
        }

    /**
     * Does nothing by default, so a subclass that does not override it ignores every sort order.
     */
    open fun setSortOrder(type: StatType, name: String? = null): Unit {

    }

    final override fun onDetachStem(): Unit = super.onDetachStem()
    /**
     * A removed stem no longer has this stat as a delegate.
     */
    final override fun onStemRemoved(stem: Stem): Unit = stem.removeDelegate(this)
    final override fun onStemRefresh(): Unit = super.onStemRefresh()
    final override fun onStemCleared(): Unit = super.onStemCleared()
    final override fun onStemAdded(oldStem: Stem, newStem: Stem): Unit = super.onStemAdded(oldStem, newStem)
    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) { }
}
