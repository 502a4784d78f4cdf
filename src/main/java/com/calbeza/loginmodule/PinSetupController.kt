/*
 * Obtains a PIN from the biometric manager, posts it to the configured domain's set-pin endpoint
 * and reports the outcome to a PinActionListener. authenticate starts the flow, postPin sends the
 * request, and dataCallback or errorCallback handles the reply. A Status of 1 calls onDismiss and
 * triggers one auth token sync. A missing PIN, a network error, an undecodable body or any other
 * status calls onConfirm.
 */
package com.calbeza.loginmodule

import com.calbeza.biometricloginmodule.biometrics.BiometricLoginManager
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * requests a pin from the biometric module and registers it with the server
 */
class PinSetupController {

    /**
     * Receives onDismiss on success and onConfirm on failure; while it is null, the results are
     * dropped.
     */
    var listener : PinActionListener? = null

    private
    fun postPin(pin : String) {
        val request = HttpRequest().apply {
            contentType = ContentType.TEXT_JSON
            method = HttpMethod.POST
            // The JSON body is set only when both authToken and deviceId are non-null; otherwise
            // the POST is sent with data left unset.
            LoginSingleton.getInstance().authToken?.let { authToken ->
                LoginSingleton.getInstance().deviceId?.let { deviceId ->
                    data = JsonObject().apply {
                        addProperty("pin", pin)
                        addProperty("DeviceId", deviceId)
                        addProperty("StandardAuthenticationToken", authToken)
                        addProperty("AuthenticationMethod", "Fingerprint")
                    }.toString()
                }
            }
        }

        // A new loader is made for each call and reports through the two callback properties
        // below.
        HTTPLoader().apply {
            onBytes = dataCallback
            onError = errorCallback
        }.load("${DataRegistry.config.domain.toHostWithScheme()}/moswrapperapi/setpin", request)
    }


    private
    val dataCallback: (ByteArray) -> Unit = { data ->
        val res= try {
            // Gson throws on malformed JSON, which is caught here. For an empty body it returns
            // null without throwing, and then neither listener method is called.
            Gson().fromJson(data.toString(Charsets.UTF_8), PinSetupResponse::class.java)
        } catch (e : Exception) {
            ErrorReporter.trace("Could not decode PinSetupResponse from MOSWrapperAPI. Data: ${data.toString(Charsets.UTF_8)}")
            notifyFailure()
            null
        }

        res?.let {
            // 1 is the only status treated as success.
            if(it.Status == 1) {
                listener?.onDismiss()
                LoginSingleton.getInstance().apply {
                    isSessionSyncing = false
                    syncAuthTokenOnce()
                }
            } else notifyFailure()
        }
    }

    private
    /**
     * Failure is reported through onConfirm, not onDismiss.
     */
    fun notifyFailure() {
        listener?.onConfirm()
    }

    private
    val errorCallback: (String) -> Unit = {
        notifyFailure()
    }

    fun authenticate() {
        // A null PIN skips the network call and reports failure directly.
        val callback = BiometricLoginManager.SetUpListener { res ->
            res.pin?.let {
                postPin(it)
            } ?: listener?.onConfirm()
        }
        BiometricLoginManager.instance.setUpPin(callback)
    }
}
