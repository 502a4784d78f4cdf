/*
 * Callback contract for a state string, with a Context-bearing variant.
 */
package com.calbeza.geocomplymodule

import android.content.Context

interface GeoComplyListener {
    fun onState(state: String?)
    fun onStateWithContext(status: String?, actionNotifyData: String?, context: Context)
}
