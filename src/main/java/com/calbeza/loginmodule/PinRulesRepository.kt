/*
 * Loads PIN validation rules for the registered PinValidationListener delegates and reuses the
 * copy cached in LoginPreferences when one exists. With no cached copy, validatePin posts a JSON
 * body to the configured domain's rules endpoint. The reply is parsed with Gson, stored in
 * LoginPreferences and reported as success, while a parse failure or a transport error is traced
 * and reported as failure.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson

internal class PinRulesRepository : Delegates<PinValidationListener> by DelegateList() {

    fun validatePin() {
        val loginPrefs: LoginPreferences = UserPreferences.initializeAdditionalPreferences<LoginPreferences>()


        if (loginPrefs.pinRules == null) {
            val httpRequest = HttpRequest()
            httpRequest.contentType = ContentType.TEXT_JSON
            httpRequest.method = HttpMethod.POST
            httpRequest.timeout = 15000
            // The body is filled only when both authToken and deviceId are non-null; otherwise the
            // request is still sent without it.
            LoginSingleton.getInstance().authToken?.let { authToken ->
                LoginSingleton.getInstance().deviceId?.let { deviceId ->
                    val jsonString = "{\"StandardAuthenticationToken\":\"$authToken\",\"DeviceId\":\"$deviceId\",\"AuthenticationMethod\":\"Pin\"}"
                    httpRequest.data = jsonString
                }
            }


            HTTPLoader().apply {
                onBytes = onRulesReceived
                onError = onRulesError
                load("${DataRegistry.config.domain.toHostWithScheme()}${"/moswrapperapi/pinvalidationrules"}", httpRequest)
            }
        } else {
            // With cached rules, every delegate is notified right away, without a network call.
            delegates.forEach { it.onSuccess() }
        }
    }

    private val onRulesReceived: (ByteArray) -> Unit = { data ->
        try {
            val pinRules = Gson().fromJson(String(data, Charsets.UTF_8), MosPinRules::class.java)
            val loginPrefs: LoginPreferences = UserPreferences.initializeAdditionalPreferences<LoginPreferences>()
            loginPrefs.pinRules = pinRules

            delegates.forEach { it.onSuccess() }
        } catch (e: Exception) {
            ErrorReporter.trace("Failed to decode pin rules from MOS ${String(data, Charsets.UTF_8)}")
            delegates.forEach { it.onFailure() }
        }
    }

    private val onRulesError: (String) -> Unit = { error ->
        ErrorReporter.trace("Failed to get a response from MOS for the pin validation rules ERROR: $error")
        delegates.forEach { it.onFailure() }
    }
}
