/*
 * Lets a header report a new search term or a cleared search.
 */
package com.calbeza.sitesearchmodule

interface SearchHeaderDelegate {
    fun onSearchTermChanged(searchTerm: String)
    fun onSearchCleared()
}
