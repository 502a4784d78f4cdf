/*
 * Runs a Google Pay quick deposit: it converts the amount to minor units, asks the wallet for a
 * payment token, posts the token to the deposit endpoint and reports the outcome to a
 * DepositCallback. Control passes from startDeposit to the wallet callback, then to an HTTP POST,
 * then to loaderComplete or loaderError, and from there to handleMosResponse. When a reply carries
 * a deposit id, handleMosResponse schedules a query two seconds later. That reply returns through
 * loaderAsyncComplete into handleMosResponse. The nested data classes mirror the reply JSON for
 * Gson.
 */
package com.calbeza.quickdepositmodule

import com.calbeza.applicationpreferences.MOSUserPreferences
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.Marker
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.googlepaymodule.GooglePayHolder
import com.calbeza.googlepaymodule.GooglePayManager
import com.calbeza.googlepaymodule.PayloadParser
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import kotlin.math.pow
import kotlin.reflect.full.createInstance

/**
 * The delegate is a var, so whichever callback is set when a reply arrives receives onFailure or
 * onComplete.
 */
class GooglePayDepositProcessor(var delegate: DepositCallback) {

    /**
     * Read once at construction and used only to post the final result code.
     */
    private val paymentClient: GooglePayManager = GooglePayHolder.manager

    fun startDeposit(amount: Double) {

        // The handlers are set before any load, and this same loader later sends the POST from
        // inside the wallet callback, so that reply reaches loaderComplete or loaderError.
        HTTPLoader().apply {
            onBytes = this@GooglePayDepositProcessor::loaderComplete
            onError = this@GooglePayDepositProcessor::loaderError

            // Cached preferences first, then the stored JSON, else a fresh default instance
            val key = MOSUserPreferences::class.qualifiedName
            // qualifiedName (the key the other readers use) is null only for anonymous or local classes. In that case a default
            // instance is built and nothing is cached.
            val userPrefs: JsonSerializable = if (key == null) {
                MOSUserPreferences::class.createInstance()
            } else {
                val cached = UserPreferences.additionalPreferencesMap[key]
                if (cached != null) {
                    // The cast throws ClassCastException if another type was cached under this
                    // key.
                    cached as MOSUserPreferences
                } else {
                    val json = UserPreferences.userPrefs?.getString(key, null)
                    val loaded: JsonSerializable = if (json != null) {
                        try {
                            // Malformed JSON falls back to a default instance instead of aborting
                            // the deposit.
                            Gson().fromJson<MOSUserPreferences>(json, object : TypeToken<MOSUserPreferences>() {}.type)
                        } catch (e: Exception) {
                            MOSUserPreferences::class.createInstance()
                        }
                    } else {
                        MOSUserPreferences::class.createInstance()
                    }
                    // Whatever was built is cached, so later deposits skip the JSON read and
                    // parse.
                    UserPreferences.additionalPreferencesMap[key] = loaded
                    loaded
                }
            }
            val preferences: MOSUserPreferences = userPrefs as MOSUserPreferences

            // Amount in minor units; exponent defaults to 2
            val exponent: Int = preferences.getGooglePaySupported()?.Exponent?.toInt() ?: 2
            // Math.round rounds to the nearest whole minor unit, e.g. amount 9.999 with exponent 2
            // gives 999.9, then 1000, stored as 1000.0.
            val fixedAmount : Double = Math.round(10.0.pow(exponent) * amount).toDouble()

            // The payload comes from string templates, so a Double amount prints with a decimal
            // point, e.g. 1000.0.
            val payloadData = "{\"amount\":$fixedAmount," +
                                "\"countryCode\":\"${DataRegistry.userSettings.countryCode}\"," +
                                "\"currencyCode\":\"${DataRegistry.userSettings.currencyCode}\"," +
                                "\"merchantId\":\"${preferences.getGooglePayCredentials()}\"," +
                                "\"exponent\":${preferences.getGooglePaySupported()?.Exponent}," +
                                "\"message\":\"GOOGLEPAY_REQUEST_PAYMENT\",\"callback\":\"ns_hostprotocollib_protocol.WebkitProtocol.Callback\"}"

            val gpayPayload = PayloadParser(payloadData)

            // Networks and the credit-card flag go onto the shared manager before loadPaymentData
            // so the request uses them; a missing AllowCreditCards counts as false.
            GooglePayHolder.manager.setSupportedNetworks(JSONArray(preferences.getGooglePaySupported()?.PaymentNetworks))
            GooglePayHolder.manager.setAllowCreditCards(preferences.getGooglePaySupported()?.AllowCreditCards == true)

            GooglePayHolder.manager.loadPaymentData(gpayPayload) { result ->
                // The wallet gave no token (refused, cancelled or failed): nothing is posted.
                if (!result.first) return@loadPaymentData delegate.onFailure()

                val encodedToken = result.second
                // The posted Amount is the original major-unit value, not the minor-unit
                // fixedAmount sent to the wallet.
                val data = "{\"Transaction\":{\"EncodedPaymentToken\":\"$encodedToken\",\"Amount\":$amount}," +
                        "\"Context\":{\"SiteUrl\":\"${DataRegistry.config.domain.toHostWithScheme()}\",\"TransactionSourceType\":\"8\"," +
                        "\"PlatformId\":\"${DataRegistry.user.platformId}\"}}"

                val startRequest = HttpRequest().apply {
                    method = HttpMethod.POST
                    contentType = ContentType.TEXT_JSON
                    this.data = data
                }

                val domain = DataRegistry.config.domain.toHostWithScheme()
                // The reply is delivered to the onBytes or onError handler set when this loader
                // was created.
                load("$domain/moswrapperapi/processgooglepaypaymentasync", startRequest

                )
            }
        }
    }

    /**
     * A poll reply is decoded in the async shape and copied into a GooglePayDepositMosResponse, so
     * handleMosResponse treats it like the first reply.
     */
    private fun loaderAsyncComplete(json : ByteArray){
        val response : GooglePayDepositAsyncMosResponse? = try {
            Gson().fromJson(String(json), GooglePayDepositAsyncMosResponse::class.java)
        } catch (e: Exception) {
            ErrorReporter.trace("Failed to decode Async MOS response - $e"); null
        }

        if(response != null) {
            handleMosResponse(GooglePayDepositMosResponse(response.Success, response.Response))
        } else {
            delegate.onFailure()
        }

    }

    private fun loaderComplete(json: ByteArray) {

        try {
            // A decode failure is logged and reported to the delegate as a failure.
            val response : GooglePayDepositMosResponse = Gson().fromJson(String(json), GooglePayDepositMosResponse::class.java)
            handleMosResponse(response)
        } catch (e: Exception) {
            ErrorReporter.trace("Failed to decode MOS response - $e")
            delegate.onFailure()
        }
    }

    private fun loaderError(error: String) {
        InfoReporter.log(LogGroup.QUICK_DEPOSIT_ENTRY, "GooglePay Quick Deposit Failed $error")
        delegate.onFailure()
    }

    /**
     * The checks run in order: a missing Response fails, a deposit id triggers polling, and
     * otherwise the result code decides.
     */
    private fun handleMosResponse(mosResponse: GooglePayDepositMosResponse) {
        val response = mosResponse.Response ?: run {
            delegate.onFailure()
            return
        }

        // A deposit id takes precedence over the result code. Each reply that still carries an id
        // schedules another query, and this code sets no limit on the number of rounds.
        val depositId = response.AsyncPaymentToken?.depositId
        if (depositId != null) {
            val pollData = "{\"DepositId\":\"$depositId\"}"

            val pollRequest = HttpRequest().apply {
                method = HttpMethod.POST
                contentType = ContentType.TEXT_JSON
                data = pollData
            }

            // Query the asynchronous payment result after a short delay
            after(2.0f) {
                // Each poll uses a new loader, and transport errors go to loaderError, which
                // reports onFailure.
                HTTPLoader().apply {
                    val domain = DataRegistry.config.domain.toHostWithScheme()

                    onError = this@GooglePayDepositProcessor::loaderError
                    load("$domain/moswrapperapi/querypayment", pollRequest)
                    onBytes = this@GooglePayDepositProcessor::loaderAsyncComplete
                    InfoReporter.log(LogGroup.QUICK_DEPOSIT_ENTRY, "Polling for Quick Deposit")
                }
            }
            return
        }

        val resultCode = response.ProcessDepositResponse.ResultCode
        val errorCode = response.ProcessDepositResponse.ResultDescription
        // Only the exact string "Failed" ends here; any other code, including an empty one, is
        // passed to postResultCode.
        if (resultCode == "Failed") {
            InfoReporter.log(LogGroup.QUICK_DEPOSIT_ENTRY, "GooglePay Quick Deposit Failed $errorCode")
            delegate.onFailure()
            return
        }
        // onComplete is sent only from the callback passed to postResultCode.
        paymentClient.postResultCode(resultCode) {
            InfoReporter.log(LogGroup.QUICK_DEPOSIT_ENTRY, "GooglePay Quick Deposit Completed")
            delegate.onComplete()
        }
    }

    /**
     * Gson maps fields by name, so these capitalised names must match the reply's JSON keys
     * exactly.
     */
    @Marker
    data class GooglePayDepositMosResponse(
        var Success: String = "",
        var Response : Response?
    )

    @Marker
    data class Response(
        var ProcessDepositResponse: ProcessDepositResponse = ProcessDepositResponse(),
        var AsyncPaymentToken: AsyncPaymentToken?
    )

    /**
     * If this id is present, handleMosResponse polls instead of reading ProcessDepositResponse.
     */
    @Marker
    data class AsyncPaymentToken(
        var depositId: Int?
    )

    @Marker
    data class GooglePayDepositAsyncMosResponse(
        var Success: String = "",
        var Response : Response?
    )

    /**
     * ResultCode selects the outcome; ResultDescription is only logged when the code is "Failed".
     */
    @Marker
    data class ProcessDepositResponse(
        var ResultTitle: String = "",
        var ResultDescription: String = "",
        var ResultCode: String = ""
    )
}
