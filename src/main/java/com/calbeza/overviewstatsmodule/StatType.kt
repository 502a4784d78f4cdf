package com.calbeza.overviewstatsmodule

// The kinds of stat an overview can show
enum class StatType {
    SPECIAL,
    STAT_DIFF,
    STAT_TOTAL,
    PARTICIPANT,
    /**
     * An empty stat-type string maps to this value.
     */
    COMPETITION,
}
