/*
 * Callback that a result row uses to report its selected name.
 */
package com.calbeza.sitesearchmodule

interface ResultSelectionListener {
    fun onResultSelected(resultName: String)
}
