/*
 * Maps stat types and special sort names to the OverviewStat subclass that handles each.
 * STAT_TOTAL and STAT_DIFF both map to SumOrDiffStat.
 */
package com.calbeza.overviewstatsmodule

import kotlin.reflect.KClass

object OverviewStatRegistry {

val byType = mapOf<StatType, KClass<out OverviewStat>>(
    StatType.STAT_TOTAL to SumOrDiffStat::class,
    StatType.STAT_DIFF to SumOrDiffStat::class,
    StatType.PARTICIPANT to ParticipantStat::class
)

val byName = mapOf<String, KClass<out OverviewStat>>(
    "TotalGoals" to TotalGoalsStat::class,
    "MatchTime" to MatchTimeStat::class,
    "GamesPlayed" to GamesPlayedStatsUpdater::class
)
}
