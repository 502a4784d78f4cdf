/*
 * Calls unsubscribeAll with an empty key array and NO_GRACE_PERIOD. SessionReloadAction hands it
 * to reloadIfConnected.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.SubscribeFlags

internal object ForceLogoutAction : () -> Unit {
    override fun invoke() {
        DataRegistry.dispatcher.unsubscribeAll(arrayOf(), SubscribeFlags.NO_GRACE_PERIOD)
    }
}
