/*
 * Holds the phone number, access token and JavaScript callback name decoded from webview requests.
 */
package com.calbeza.twiliomodule

import com.calbeza.gen6.data.Marker

@Marker
data class BetcallPayload(var callback: String? = null,
                          var token: String? = null,
                          var number: String? = null,
)
