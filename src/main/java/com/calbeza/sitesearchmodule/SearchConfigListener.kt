/*
 * Receives SearchConfig's callbacks when site search switches on or off.
 */
package com.calbeza.sitesearchmodule

interface SearchConfigListener {
    fun onSiteSearchEnabled()
    fun onSiteSearchDisabled()
}
