package com.calbeza.tabbarmodule

/**
 * Callbacks a delegate implements to select or reset the Search tab.
 */
interface SearchTabCallbacks {

    fun onSearchSelected(me: SearchTab)

    fun resetSearch()

}
