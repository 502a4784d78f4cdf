/*
 * Sends a new passcode to the setpin endpoint and reports the result to the attached view.
 * submitPasscode builds a JSON POST and hands it to an HTTPLoader whose byte and error callbacks
 * are the two handlers below. A decoded Status of 1 triggers a token sync and then
 * showSetupSucceeded. Decode failures, other statuses and load errors call showSetupFailed, and
 * with no view attached nothing is shown.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter
import com.google.gson.Gson
import com.google.gson.JsonObject

class PasscodeSetupPresenter {

    private var view: PasscodeSetupCallback? = null

    fun getView(): PasscodeSetupCallback? {
        return view
    }

    fun setView(v: PasscodeSetupCallback?) {
        this.view = v
    }

    private val responseHandler: (ByteArray) -> Unit = { data: ByteArray ->

        val response = try {
            // Gson returns null for an empty body, and in that case neither success nor failure
            // reaches the view.
            Gson().fromJson(String(data, Charsets.UTF_8), PasscodeSetupResponse::class.java)
        } catch (e: Exception) {
            ErrorReporter.trace("Failed to decode response from MOSWrapperAPI for setup passcode. Error: ${String(data, Charsets.UTF_8)}")
            view?.showSetupFailed()
            // A null response skips the status check below, so a decode failure reports failure
            // only once.
            null
        }

        response?.let {
            if(it.Status == 1) {
                LoginSingleton.getInstance().isSessionSyncing = false
                LoginSingleton.getInstance().syncAuthTokenOnce()
                view?.showSetupSucceeded()
            } else {
                view?.showSetupFailed()
            }
        }

        Unit
    }

    private val errorHandler: (String) -> Unit = {
        view?.showSetupFailed()
        Unit
    }

    fun submitPasscode(passcode: String) {
        val httpRequest = HttpRequest()
        httpRequest.contentType = ContentType.TEXT_JSON
        httpRequest.method = HttpMethod.POST
        val authToken = LoginSingleton.getInstance().authToken
        // If either the auth token or the device id is null, no body is set, yet the POST is still
        // sent.
        authToken?.let {
            val deviceId = LoginSingleton.getInstance().deviceId
            deviceId?.let {
                val dataString = JsonObject().apply {
                    addProperty("pin", passcode)
                    addProperty("DeviceId", deviceId)
                    addProperty("StandardAuthenticationToken", authToken)
                    addProperty("AuthenticationMethod", "Pin")
                }.toString()
                httpRequest.data = dataString
            }
        }

        val loader = HTTPLoader()
        loader.onBytes = responseHandler
        loader.onError = errorHandler
        val host = DataRegistry.config.domain.toHostWithScheme()
        loader.load("$host/moswrapperapi/setpin", httpRequest)
    }
}
