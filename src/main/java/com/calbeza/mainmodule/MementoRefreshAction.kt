/*
 * Calls the dispatcher's unsubscribeAll with the single key "#MEMENTOP#", exactly as
 * DataRefreshAction does.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry

internal object MementoRefreshAction : () -> Unit {
    override fun invoke() {
        DataRegistry.dispatcher.unsubscribeAll(arrayOf("#MEMENTOP#"))
    }
}
