/*
 * Callbacks for a subscription chosen from an event-alerts response and for a subscription row
 * that has been updated.
 */
package com.calbeza.membersmenumodule

import com.calbeza.pushnotificationslib.EventAlertsResponse

interface EventAlertHandler {
    fun onEventAlertSubscription(subscription: EventAlertsResponse.EventAlertClassification.EventAlertSubscription)
    fun onEventAlertUpdate(row:SubscriptionRowView)
}
