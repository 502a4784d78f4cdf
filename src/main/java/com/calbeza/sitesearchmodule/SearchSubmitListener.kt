package com.calbeza.sitesearchmodule

/**
 * Takes a chosen search term; result panels report row taps through it.
 */
interface SearchSubmitListener {
    fun onSearchSubmitted(search: String)
}
