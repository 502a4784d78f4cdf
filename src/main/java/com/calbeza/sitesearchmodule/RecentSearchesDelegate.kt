/*
 * Search submit listener that can also wipe the stored recent searches.
 */
package com.calbeza.sitesearchmodule

interface RecentSearchesDelegate : SearchSubmitListener {
    fun clearRecentSearches()
}
