/*
 * Reply model that holds an integer flag and whether any alerts are active.
 */
package com.calbeza.pushnotificationslib

import com.calbeza.gen6.data.Marker

@Marker
data class GlobalAlertsResponse(var flag: Int,
                                var hasActiveAlerts: Boolean)
