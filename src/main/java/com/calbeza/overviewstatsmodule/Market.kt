package com.calbeza.overviewstatsmodule

// Parsed representation of an overview market
internal data class Market(
    val id: String,
    val classificationId: String,
    val marketGroupParentId: String,
    val headings: List<String>,
    val participantCount: Int,
    val participantHeadings: List<String>,
)
