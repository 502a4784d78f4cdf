/*
 * Sorts a fixture by the sum or the absolute difference of its two values. setSortOrder stores the
 * type for a non-empty name and computes at once. Later attribute updates with a non-empty update
 * string recompute with the stored type.
 */
package com.calbeza.overviewstatsmodule

import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem

class SumOrDiffStat : OverviewStat() {

    private var statType: StatType? = null
    private var statName: String? = null

    private fun computeStat() {
        val fixture = statRef?.get() ?: return
        var value: Double? = null
        (fixture.values)?.let {
            // Only a pair of values gives a result. With any other count, neither sortValue nor
            // the list is touched. Unparsable entries count as 0, so "3" and "1" give 4 as a total
            // and 2 as a difference.
            if (it.size == 2) {
                val first: Double = it[0].toDoubleOrNull() ?: 0.0
                val second: Double = it[1].toDoubleOrNull() ?: 0.0
                value = when (statType) {
                    StatType.STAT_DIFF -> Math.abs(first - second)
                    StatType.STAT_TOTAL -> first + second
                    else -> null
                }
                fixture.sortValue = value
                fixture.fixtureList?.get()?.addFixture(fixture, value)
            }
        }
    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        updateData.getString(HashedValue.updateKey)?.let {
            if (it.isNotEmpty()) {
                computeStat()
            }
        }
    }

    override fun setSortOrder(type: StatType, name: String?) {
        if ((type == StatType.STAT_TOTAL || type == StatType.STAT_DIFF) && name != null && name.isNotEmpty()) {
            statType = type
            statName = name
            computeStat()
        }
    }
}
