/*
 * Swaps the caller's classification for the stem's own classification entry, or empty text when
 * absent, before the base panel builds the overview item.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem

class ClassifiedSwitcherPanel(context: Context) : SwitcherPanel(context) {
    override fun addOverviewItem(stem: Stem, overviewStem: Stem, classification: String) {
        super.addOverviewItem(stem, overviewStem, stem.data[HashedValue.classificationKey] ?: "")
    }
}
