/*
 * Callback that receives a GlobalAlertsResponse from the push notifications library.
 */
package com.calbeza.membersmenumodule

import com.calbeza.pushnotificationslib.GlobalAlertsResponse

internal interface GlobalAlertsListener {
    fun onGlobalAlerts(response: GlobalAlertsResponse)
}
