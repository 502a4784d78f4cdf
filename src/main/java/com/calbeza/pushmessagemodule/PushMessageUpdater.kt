/*
 * Sends one form-encoded POST carrying the GI and ST numbers and a session token to the
 * updatemessage endpoint under pushmessagingapi. Nothing is returned and no response is read here.
 */
package com.calbeza.pushmessagemodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.QueryParams

class PushMessageUpdater {

    fun updateMessage(gi: Int, st: Int, sessionToken: String) {
        val httpPost = HttpRequest().apply {
            contentType = ContentType.FORM_ENCODED
            method = HttpMethod.POST
            // The two integers are sent as decimal strings. For example, gi 7 and st 0 become "7"
            // and "0".
            urlVariables = QueryParams().apply {
                put("GI", gi.toString())
                put("ST", st.toString())
                put("token", sessionToken)
            }
        }

        // Scheme and host are read from the shared DataRegistry config on each call, so a changed
        // domain applies to the next request.
        HTTPLoader().load("${DataRegistry.config.domain.toHostWithScheme()}/pushmessagingapi/updatemessage", httpPost)
    }
}
