package com.calbeza.quickdepositmodule

import com.calbeza.gen6.data.Marker

/**
 * Read by ThreeDS2ChallengeView from the members page messages; every field may be null.
 */
@Marker
internal data class MembersResponsePayload(var message: String?,
                                           var callback: String?,
                                           var success: String?,
                                           var errorTitle: String?)
