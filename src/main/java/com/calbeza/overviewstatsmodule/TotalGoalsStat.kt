/*
 * Sorts a fixture by the total of the numbers in its stem's update string. The total is computed
 * on the TotalGoals special sort order and again on each attribute update with a non-empty update
 * string.
 */
package com.calbeza.overviewstatsmodule

import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem

class TotalGoalsStat : OverviewStat() {
    private fun computeTotalGoals() {
        val fixture = statRef?.get() ?: return
        var value: Double? = null
        // The value stays null unless the update string is non-empty and the absent key is
        // missing. Parts split on "-" are summed and unparsable parts count as 0, so "2-1" gives
        // 3.
        fixture.stem.data.getString(HashedValue.updateKey)?.let {
            if (fixture.stem.data.getString(HashedValue.absentKey) == null) {
                if (it.isNotEmpty()) {
                    value = it.split("-").fold(0.0) { acc, s -> acc + (s.toDoubleOrNull() ?: 0.0) }
                }
            }
        }
        fixture.sortValue = value
        fixture.fixtureList?.get()?.addFixture(fixture, value)
    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        updateData.getString(HashedValue.updateKey)?.let {
            if (it.isNotEmpty()) {
                computeTotalGoals()
            }
        }
    }

    override fun setSortOrder(type: StatType, name: String?) {
        if (type == StatType.SPECIAL && name == "TotalGoals") {
            computeTotalGoals()
        }
    }
}
