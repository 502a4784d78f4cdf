/*
 * Handles the special GamesPlayed sort. It counts a fixture's games as home plus away from the
 * last well-formed pair in its score string. It then stores that count as the fixture's sort value
 * and re-adds the fixture to its list with that count.
 */
package com.calbeza.overviewstatsmodule

import com.calbeza.gen6.data.HashedValue

internal class GamesPlayedStatsUpdater : OverviewStat() {

    override fun setSortOrder(type: StatType, orderName: String?) {
        if(type == StatType.SPECIAL && orderName == "GamesPlayed") {
            updateGamesPlayed()
        }
    }

    private fun updateGamesPlayed() {
        val fixture = statRef?.get() ?: return

        // Fixtures whose status is "2" keep their current sort value.
        if(fixture.stem.data[HashedValue.Status] == "2") return

        val bts = fixture.stem.data[HashedValue.Scores].orEmpty()

        var gameCount: Double? = null

        // entries are "home-away" pairs separated by ","; the last valid pair gives the count
        for(split in bts.split(",")) {
            val scoreSplit = split.split("-")

            if(scoreSplit.size == 2) {
                // A side that cannot be parsed counts as 0. For "3-1,2-x", the first pair gives
                // 4.0, but the last pair gives 2.0, which wins.
                val home = scoreSplit[0].toDoubleOrNull() ?: 0.0
                val away = scoreSplit[1].toDoubleOrNull() ?: 0.0
                gameCount = home + away
            }
        }

        // If no entry has exactly two parts, for example when the score string is empty, null is
        // stored and passed on.
        fixture.sortValue = gameCount
        fixture.fixtureList?.get()?.addFixture(fixture, gameCount)
    }
}
