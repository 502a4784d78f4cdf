/*
 * Receives the search submits, text changes, focus, close, dismissal and history clears that
 * SiteSearchController forwards.
 */
package com.calbeza.sitesearchmodule

interface SiteSearchDelegate {
    fun onSearchSubmitted(search: String)
    fun onDismissRequested()
    fun onSearchTextChanged(text: String)
    fun onSearchFocused()
    fun onSearchClosed()
    fun onHistoryCleared()
}
