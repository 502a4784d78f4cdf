/*
 * Wraps one stem as a fixture. Construction reads its position and parent name from the parent
 * stem and looks up a companion option stem. Each assignment of statName then recomputes values,
 * either from the fixture's own dash pair or from the option stem. Setting observer links the
 * observer back to this fixture through a weak reference.
 */
package com.calbeza.overviewstatsmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import java.lang.ref.WeakReference

// A single fixture with its parent reference, position, and sort value
class Fixture(
    val fixtureList: WeakReference<FixtureList>? = null,
    val stem: Stem,
) {
    var position: Int? = null
        private set
    var parentName: String? = null
        private set
    private var optionStem: Stem? = null
    var sortValue: Double? = null

    init {
        val parentStem = stem.parent
        if (parentStem != null) {
            // A missing or non-numeric position falls back to 0, and a stem with no parent leaves
            // position and parentName null.
            position = parentStem.data.getString(HashedValue.positionKey())?.toIntOrNull() ?: 0
            // Under a non-root parent the name comes from the grandparent; directly under the root
            // it comes from the parent itself.
            parentName = if (parentStem.key != HashedValue.rootKey()) {
                parentStem.parent?.data?.getString(HashedValue.nameKey())
            } else {
                parentStem.data.getString(HashedValue.nameKey())
            }
        }
        optionStem = DataRegistry.stemStore.getStem("OVSF" + (stem.data.getString(HashedValue.stemKey()) ?: ""))
    }

    var statName: String? = null
        set(value) {
            field = value
            refreshValues()
        }

    var values: List<String>? = null
        private set

    var observer: OverviewStat? = null
        set(value) {
            field = value
            value?.statRef = WeakReference(this)
        }

    private fun refreshValues() {
        val name = statName
        val isGoals = name?.contains("Goals") == true

        // Goals stats without a goals value read a dash-separated pair from the fixture itself
        if (isGoals &&
            (stem.data.getString(HashedValue.goalsKey())?.isEmpty() ?: true)
        ) {
            // If the dash value is absent, values keeps its previous contents; with limit 2,
            // "2-1-0" gives ["2", "1-0"].
            stem.data.getString(HashedValue.dashKey())?.let { raw ->
                values = raw.split('-', limit = 2).filter { it.isNotEmpty() }
            }
            return
        }

        // A null name or one missing from sortOrdersByCode leaves values unchanged.
        val sortOrder = name?.let { sortOrdersByCode[it] } ?: return
        optionStem?.data?.getString(sortOrder)?.let { raw ->
            values = raw.split(',', limit = 2).filter { it.isNotEmpty() }
        }
    }
}
