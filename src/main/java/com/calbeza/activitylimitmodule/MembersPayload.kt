/*
 * Holds a members notification as nullable, mutable fields; every field except source is a string.
 */
package com.calbeza.activitylimitmodule

import com.calbeza.gen6.data.Marker

@Marker
data class MembersPayload(
    var message: String?,
    var loginStateChanged: String?,
    var sessionTerminated: String?,
    var sourceOrigin: String?,
    var source: Int?,
    var url: String?,
    var membersNotificationRequired: String?
)
