/*
 * Filter modes, each with a string code, which the MapLookup companion resolves from that code.
 */
package com.calbeza.gen6.data

import com.calbeza.gen6.util.MapLookup

enum class FilterMode(val value: String) {
    FILTER_MODE_COUNTRY_GROUP("1"),
    FILTER_MODE_COUNTRY("2"),
    FILTER_MODE_COUNTRY_STATE("3");

    companion object : MapLookup<String, FilterMode>(values().associateBy { it.value })
}
