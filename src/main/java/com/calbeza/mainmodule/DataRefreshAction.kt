/*
 * When invoked, it calls the dispatcher's unsubscribeAll with the single key "#MEMENTOP#".
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry

internal object DataRefreshAction : () -> Unit {
    override fun invoke() {
        DataRegistry.dispatcher.unsubscribeAll(arrayOf("#MEMENTOP#"))
    }
}
