/*
 * Public data class with eight nullable fields and no defaults, so every argument must be passed,
 * even when it is null.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker

@Marker
data class UserNotificationsMembersPayload(
        var message: String?,
        var loginStateChanged: String?,
        var sessionTerminated: String?,
        var sourceOrigin: String?,
        var source: Int?,
        var url: String?,
        var membersNotificationRequired: String?,
        var callback: String?
)
