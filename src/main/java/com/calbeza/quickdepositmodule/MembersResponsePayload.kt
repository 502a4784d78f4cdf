package com.calbeza.quickdepositmodule

import com.calbeza.gen6.data.Marker

/**
 * Private to this file, so nothing outside it can use it; every field may be null.
 */
@Marker
private data class MembersResponsePayload(var message: String?,
                                           var callback: String?,
                                           var success: String?,
                                           var errorTitle: String?)
