/*
 * Base class for lateral switchers that are both a LayoutContainer and StemAware while also being
 * a LateralSwitcherItem. Most stem callbacks are forwarded to the StemAware implementations, while
 * a refresh first unregisters from App.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.sportsbook.App

/**
 * Kotlin requires an explicit override when several supertypes supply the same member, so each
 * conflicting stem callback names the StemAware version to use.
 */
abstract class BaseLateralSwitcher(context: Context): LayoutContainer(context), StemAware, LateralSwitcherItem {
    override fun onDetachStem() = super<StemAware>.onDetachStem()

    override fun onStemCleared() = super<StemAware>.onStemCleared()

    override fun onAttributesSet(stem: Stem, attributes: AttributeSet) = super<StemAware>.onAttributesSet(stem, attributes)

    override fun onStemAdded(stem: Stem, child: Stem) = super<StemAware>.onStemAdded(stem, child)

    override fun onStemRemoved(stem: Stem) = super<StemAware>.onStemRemoved(stem)

    /**
     * The observer is removed before the item's own refresh runs.
     */
    override fun onStemRefresh() {
        App.removeObserver(this)
        super<LateralSwitcherItem>.onStemRefresh()
    }
}
