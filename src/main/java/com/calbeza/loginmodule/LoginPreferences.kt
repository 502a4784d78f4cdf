/*
 * Login state that can be serialised to JSON: the country's authentication methods cached for one
 * month, plus PIN and token fields. loadAuthenticationMethods reuses the cache unless it has
 * expired or the user's country has changed, and otherwise POSTs the country code and stores the
 * reply. The callback runs only when methods are available, so a failed request or a bad reply
 * never reaches it.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.util.JsonSerializable
import com.google.gson.Gson
import java.util.Calendar

class LoginPreferences : JsonSerializable {
     var expiryTime: Long? = null

    var countryCode: String? = null

    var authenticationMethods: Array<String>? = null

    fun loadAuthenticationMethods(callback: () -> Unit) {
        // The check only runs when a cached list exists, because with no list a load happens
        // anyway.
        authenticationMethods?.let {
            val now = Calendar.getInstance().timeInMillis
            // A missing expiry time counts as expired.
            val hasExpired = expiryTime?.let { time -> time <= now } ?: true //if no expiry time has been set then we need to reload
            val changedRegion = countryCode != DataRegistry.user.countryCode
            // clear() also drops pinRules and authToken, not only the cached methods.
            if(hasExpired || changedRegion)  clear()
        }

        if(authenticationMethods == null) {
            val loader = HTTPLoader()
            val request = HttpRequest().apply {
                contentType = ContentType.TEXT_JSON
                method = HttpMethod.POST
                data = "{\"CountryCode\":\"${DataRegistry.user.countryCode}\"}"
            }

            loader.load("${DataRegistry.config.domain.toHostWithScheme()}/moswrapperapi/authenticationmethods", request)
            loader.onBytes = {
                try {
                    val response = Gson().fromJson(String(it, Charsets.UTF_8), AuthTypesResponse::class.java)
                    this.authenticationMethods = response.AuthenticationMethods
                    // The expiry is one calendar month from now; Calendar clamps the day, so
                    // loading on the 31st before a 30-day month expires on the 30th.
                    expiryTime = Calendar.getInstance().apply { add(Calendar.MONTH, 1) }.timeInMillis
                    countryCode = DataRegistry.user.countryCode

                    callback()

                } catch (e: Throwable) {
                    // On a decode failure all fields stay as they were and the callback is not
                    // called.
                    ErrorReporter.trace("Failed to decode response from MOSWrapperAPI -> data -> ${String(it, Charsets.UTF_8)}", request.data ?: "no data")
                }
            }
            loader.onError = {
                ErrorReporter.trace("Failed to get response from MOSWrapperAPI -> data: ${request.data ?: "no data"}")
            }
        } else {
            // A cache that is still valid completes at once, on the calling thread.
            callback()
        }
    }

    var pinRules: MosPinRules? = null

    var authToken: String? = null

    var pinLength: Int = 0

    var isPinRequired: Boolean = false

    var attempts = 0

    var isEnabled = true

    /**
     * Clears cached and auth data but keeps pinLength, isPinRequired, attempts and isEnabled.
     */
    fun clear() {
        expiryTime = null
        authenticationMethods = null
        pinRules = null
        authToken = null
        countryCode = null
    }
}
