package com.calbeza.overviewstatsmodule

// Parsed representation of an overview market group
internal data class MarketGroup(
    val id: String,
    val name: String,
    val markets: List<Market>,
)
