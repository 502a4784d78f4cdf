/*
 * Carries a sort-order request. The raw orderType string is private and is exposed only as a
 * StatType.
 */
package com.calbeza.overviewstatsmodule

import com.calbeza.gen6.data.Marker

@Marker
data class SortOrderMessage(val classification: Int = 0,
                                     private val orderType: String?,
                                     val orderName: String?,
                                     val order: String?,
                                     val marketgroup: String?,
                                     val market: Int?,
                                     val participant: Int?,
                                     val handicap: Boolean?,
                                     val ascending: Boolean?) {
    /**
     * The type is looked up on every read, and a type that does not match any entry falls back to
     * COMPETITION.
     */
    val sortOrderType: StatType get() = statTypesByName[orderType] ?: StatType.COMPETITION
}
