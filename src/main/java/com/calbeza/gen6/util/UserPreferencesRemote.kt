/*
 * Pushes list and map preferences to the server's user-preferences update endpoint as form-encoded
 * POSTs, and only while the user is logged in. Both build a single key=value body whose key is the
 * preference code, and neither reads a response. Changes made while logged out stay only in local
 * storage.
 */
package com.calbeza.gen6.util

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import java.net.URLEncoder

class UserPreferencesRemote {
    companion object {
        /**
         * Sent only for a logged-in actor. Each value is URL encoded and the values are joined with
         * commas, e.g. [a, b] under "lhsf" posts "lhsf=a,b".
         */
        fun syncStringPref(forKey: StringPreferenceKey, values: ArrayList<String>)  {
            if (DataRegistry.user.isLoggedIn) {
                val loader = HTTPLoader()
                val httpRequest = HttpRequest()
                httpRequest.contentType = ContentType.FORM_ENCODED
                httpRequest.method = HttpMethod.POST
                httpRequest.data = "${forKey.value}=${values.joinToString(",") { URLEncoder.encode(it, "utf-8") }}"
                loader.load(DataRegistry.config.domain.toHostWithScheme() + "/userpreferencesapi/update", httpRequest)
            }
        }

        /**
         * Builds a brace-wrapped key:value list in which map keys are not quoted. The whole string
         * is then URL encoded. E.g. {a=1, b=2} under "lg" gives {a:1,b:2}, which is sent as
         * lg=%7Ba%3A1%2Cb%3A2%7D. An empty map sends {}.
         */
        fun syncIntMap(forKey: StringPreferenceKey, values: Map<String, Int>)  {
            if (DataRegistry.user.isLoggedIn) {
                val loader = HTTPLoader()
                var httpRequest = HttpRequest()

                var formData = "{"
                for ((key, value) in values) {
                    formData += "$key:$value,"
                }
                // Drops only the trailing comma left by the loop.
                formData = formData.removeSuffix(",")
                formData += "}"
                formData = URLEncoder.encode(formData, "utf-8")

                httpRequest.contentType = ContentType.FORM_ENCODED
                httpRequest.method = HttpMethod.POST
                httpRequest.data = "${forKey.value}=$formData"
                loader.load(DataRegistry.config.domain.toHostWithScheme() + "/userpreferencesapi/update", httpRequest)
            }
        }

    }
}
