/*
 * Callbacks a search input uses to report text edits and clearing.
 */
package com.calbeza.sitesearchmodule

interface SearchDelegate {
    fun onSearchTextChanged(text: String)
    fun onSearchCleared()
}
