/*
 * Carries a flat set of optional string, number, boolean and string-array values; every field is
 * nullable, mutable and defaults to null, so any subset may be set.
 */
package com.calbeza.cardstack

import com.calbeza.gen6.data.Marker

/**
 * The generated equals and hashCode compare schemes by array reference, not by its elements.
 */
@Marker
data class WebviewCardMembersPayload(
   var message: String? = null,
   var loginStateChanged: String? = null,
   var sessionTerminated: String? = null,
   var sourceOrigin: String? = null,
   var source: Int? = null,
   var url: String? = null,
   var languageId: Int? = null,
   var oddsDisplay: Int? = null,
   var timeZone: Int? = null,
   var inactivityTime: Int? = null,
   var callback: String? = null,
   var amount: Float? = null,
   var success: Boolean? = null,
   var sessionId: String? = null,
   var scheme: String? = null,
   var schemes: Array<String>? = null,
   var cardSchemes: String? = null,
   var allowCreditCards: String? = null,
   var merchentId: String? = null,
   var countryCode: String? = null,
   var currencyCode: String? = null,
   var balance: String? = null
)
