/*
 * Holds recent searches newest first, ignores repeats and keeps at most seven.
 */
package com.calbeza.sitesearchmodule

import com.calbeza.gen6.util.JsonSerializable

class SiteSearchPreferences : JsonSerializable {
    var searches = mutableListOf<String>()

    fun addSearch(search: String) {
        if (!searches.contains(search)) {
            // When the list is full, the oldest entry at the end is dropped before the new search
            // goes in front.
            if (searches.size == MAX_SEARCHES) searches.removeLast()
            searches.add(0, search)
        }
    }

    companion object {
        private const val MAX_SEARCHES = 7
    }
}
