/*
 * Computes a time-based sort value for a fixture from its stem's data and hands it to the
 * fixture's list. setSortOrder runs the computation only for the SPECIAL type named MatchTime. The
 * result stays null unless the stem's time-enabled value is "1".
 */
package com.calbeza.overviewstatsmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.util.DateFormats

class MatchTimeStat : OverviewStat() {
    companion object {
        /**
         * Milliseconds in one day, 86,400,000, which fits in an Int.
         */
        private const val MILLIS_PER_DAY = 24*60*60*1000
    }

    private fun computeMatchTime() {
        val fixture = statRef?.get() ?: return

        var time: Double? = null
        if (fixture.stem.data.getString(HashedValue.timeEnabledKey) == "1") {
            // The offset is read as minutes and the scale as seconds, both turned into
            // milliseconds, and a missing or unparsable value counts as 0. Example: offset 45 and
            // scale 30 give 2,700,000 + 30,000 = 2,730,000.
            time = fixture.stem.data.getString(HashedValue.timeOffsetKey)?.toDoubleOrNull() ?: 0.0
            time *= 60*1000
            time += (fixture.stem.data.getString(HashedValue.timeScaleKey)?.toDoubleOrNull() ?: 0.0) * 1000

            if (fixture.stem.data.getString(HashedValue.startTimeKey) != null) {
                if (fixture.stem.data.getString(HashedValue.startTimeEnabledKey) == "1") {
                    val now = DataRegistry.util.serverTime?.time ?: 0L
                    val start = DateFormats.parse(
                        fixture.stem.data.getString(HashedValue.startTimeKey) ?: "",
                        DateFormats.DateFormatPattern.Data2Char
                    )?.time ?: 0L
                    // Elapsed milliseconds since the start time. A missing server time or an
                    // unparsable start is taken as 0 for that side.
                    val adjusted = now - start
                    val reverse = fixture.stem.data.getString(HashedValue.reverseKey) == "1"
                    if (reverse) {
                        // When reverse is "1" the elapsed time is subtracted instead of added.
                        time -= adjusted
                    } else {
                        time += adjusted
                    }
                }
            }
            val period = fixture.stem.data.getString(HashedValue.periodKey)?.toDoubleOrNull()
            if(period != null && fixture.position == 18) {
                // at position 18 every later period adds a day to the sort value
                time += (period - 1) * MILLIS_PER_DAY
            }
        }
        // The same value, null when time is disabled, is stored on the fixture and passed to
        // addFixture.
        fixture.sortValue = time
        fixture.fixtureList?.get()?.addFixture(fixture, time)
    }

    override fun setSortOrder(type: StatType, name: String?) {
        if (type == StatType.SPECIAL && name == "MatchTime") {
            computeMatchTime()
        }
    }
}
