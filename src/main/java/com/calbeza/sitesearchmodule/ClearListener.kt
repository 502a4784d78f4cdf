/*
 * Callback fired when the user asks to clear the recent searches.
 */
package com.calbeza.sitesearchmodule

interface ClearListener {
    fun onClearRequested()
}
