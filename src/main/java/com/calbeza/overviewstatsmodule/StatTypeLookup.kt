package com.calbeza.overviewstatsmodule

// Maps the stat-type string to StatType values
val statTypesByName = mapOf(
    "special" to StatType.SPECIAL,
    "stat-difference" to StatType.STAT_DIFF,
    "stat-total" to StatType.STAT_TOTAL,
    "participant" to StatType.PARTICIPANT,
    "" to StatType.COMPETITION,
)
