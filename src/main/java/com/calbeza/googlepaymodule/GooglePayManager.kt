/*
 * Drives Google Pay through the single instance that GooglePayHolder provides. checkReadyToPay
 * checks the install and creates the PaymentsClient on first need. It then sends a readiness
 * request and, on success, stores the card networks and credit flag that PaymentSession reads back
 * later. loadPaymentData parses a request into a PaymentSession, keeps the caller's callback and
 * opens the payment sheet. The sheet's result has to reach onActivityResult, which extracts the
 * gateway token and answers the stored callback through deliverResult with either a Base64 string
 * or a failure pair.
 */
package com.calbeza.googlepaymodule

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.quickdepositmodule.PaymentProvider
import com.calbeza.sportsbook.App
import org.json.JSONArray
import org.json.JSONException
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import java.util.Locale

class GooglePayManager: PaymentProvider {

    companion object {
        /**
         * Builds the shared manager ahead of a Google Pay deposit (QuickDepositSection).
         */
        fun prepare() {
            // Reading the property is enough to trigger the lazy construction; the value itself is
            // discarded.
            GooglePayHolder.manager
        }
    }

    /**
     * Built by initClient on first need and reused after that; it stays null if loadPaymentData
     * finds no application context.
     */
    private var paymentsClient: PaymentsClient? = null
    /**
     * Replaced on every loadPaymentData call, so only the latest caller receives the outcome
     * delivered through onActivityResult.
     */
    private var callback: ((Pair<Boolean, String?>) -> Unit)? = null
    /**
     * Filled by onReadyToPayComplete together with allowCreditCards; until a ready check succeeds,
     * these hold null and false.
     */
    private var supportedNetworks: JSONArray? = null

    fun getSupportedNetworks(): JSONArray? {
        return supportedNetworks
    }

    fun getAllowCreditCards(): Boolean {
        return allowCreditCards
    }

    fun setSupportedNetworks(value: JSONArray?) {
        supportedNetworks = value
    }

    fun setAllowCreditCards(value: Boolean) {
        allowCreditCards = value
    }

    private var allowCreditCards: Boolean = false

    private fun initClient(context: Context){
        val builder = Wallet.WalletOptions.Builder()
        val env = PaymentConfig.getEnvironment()
        // Only values 0 to 3 pass; any other value throws IllegalArgumentException before a client
        // is built. getEnvironment returns ENVIRONMENT_PRODUCTION, which passes.
        if (env != 0 && env != 0
            && env != 2
            && env != 1
            && env != 3) {
            throw IllegalArgumentException(String.format(Locale.US, "Invalid environment value %d", env))
        }
        builder.setEnvironment(env)

        paymentsClient = Wallet.getPaymentsClient(context, builder.build())
    }

    @Throws(JSONException::class)
    fun buildIsReadyToPayRequest( networks: List<String>?, allowCreditCards: String?): IsReadyToPayRequest {
        val j = PaymentJson
        val p = j.buildApiVersion()
        // Kotlin's toBoolean is true only for "true" in any letter case: "TRUE" gives true, while
        // "yes", "1" or null give false.
        val c = allowCreditCards.toBoolean() // parse string to boolean
        p.put("merchantInfo", j.buildMerchantInfo())
        val methods = JSONArray().put(j.buildCardPaymentMethod(PaymentConfig.getAllowedNetworks(networks), c))
        p.put("allowedPaymentMethods", methods)
        val json = p.toString()
        return IsReadyToPayRequest.fromJson(json)
    }

    fun onActivityResult(resultCode: Int, intent: Intent?) {
        // 0 = success, 1 = cancelled, 2 = error
        val status: Int
        var paymentData: PaymentData? = null

        // Only RESULT_OK counts as success. A success with a null intent still reaches
        // deliverResult, which turns the empty token into Pair(true, "").
        when (resultCode) {
            Activity.RESULT_OK -> {
                if (intent != null) {
                    paymentData = PaymentData.getFromIntent(intent)
                }
                status = 0
            }
            Activity.RESULT_CANCELED -> status = 1
            else -> status = 2
        }
        if (status != 0) {
            deliverResult(false, "")
        } else {
            // extractToken returns null for a non-gateway token or unreadable JSON, and
            // deliverResult reports that null as a failure.
            deliverResult(true, if (paymentData != null) PaymentJson.extractToken(paymentData) else "")
        }
    }

    fun loadPaymentData(primitiveRequest: PayloadParser, response: (result: Pair<Boolean, String?>)->Unit){
        // The session and callback are replaced before parsing, so even an invalid request
        // overwrites any earlier pending payment.
        paymentSession = PaymentSession(primitiveRequest)
        callback = response
        try {
            // parseParams throws JSONException when a required key is missing; the catch below
            // turns that into Pair(false, "").
            paymentSession.parseParams()
            if (paymentSession.isValid()) {
                val activity = App.currentActivity

                // With no current activity, nothing further happens and neither callback nor
                // response is ever called.
                if (activity != null) {
                    if(paymentsClient == null){
                        val context = App.applicationContext
                        if(context != null) {
                            initClient(context)
                        }
                    }
                    if (paymentsClient != null) {
                        val task = PaymentJson.loadPaymentData(paymentSession.buildPaymentDataRequest(), paymentsClient!!)
                        // The outcome comes back to the activity's onActivityResult under
                        // REQUEST_CODE. From there it has to be handed to onActivityResult above
                        // for the callback to fire.
                        AutoResolveHelper.resolveTask(task, activity, PaymentConfig.REQUEST_CODE)
                    } else {
                        deliverResult(false, "")
                    }
                }
            }else{
                response(Pair(false, ""))
            }
        }catch (e: Exception){
            response(Pair(false, ""))
        }
    }

    private var paymentSession: PaymentSession = PaymentSession()

    fun checkReadyToPay(
        networks: List<String>?,
        allowCreditCards: String?,
        context: Context,
        cb: (ReadyToPayResult) -> Unit)
    {
        // Reports NOT_SUPPORTED without creating a client when the app is not from the Play Store
        // or Play services is too old.
        if(!isGooglePayAvailable(context)) {
            cb(ReadyToPayResult.NOT_SUPPORTED)
            return
        }

        if(paymentsClient == null){
            initClient(context)
        }

        try {
            val request = buildIsReadyToPayRequest(networks, allowCreditCards)
            val task = paymentsClient?.isReadyToPay(request)
            // cb runs later, from the task's completion listener, not before checkReadyToPay
            // returns.
            task?.addOnCompleteListener { onReadyToPayComplete(networks, allowCreditCards, cb, it) }
        } catch (e: JSONException) {
            ErrorReporter.trace("GooglePayManager Error ${e.localizedMessage}")
            cb(ReadyToPayResult.NOT_SUPPORTED)
        }
    }

    private fun isGooglePayAvailable(context: Context): Boolean {
        return PaymentConfig.isAvailable(context)
    }

    private fun deliverResult(ok: Boolean, token: String?) {
        if(ok && token != null){
            // The token is encoded as UTF-8 Base64 without line breaks. For example, "ab" becomes
            // "YWI=", and an empty token becomes "" that is still marked true.
            val bytes = token.toByteArray(Charsets.UTF_8)
            val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)

            try{
                callback?.invoke( Pair(true, base64))
            }catch (e: Exception){
                callback?.invoke( Pair(false, ""))
            }
        }else{
            callback?.invoke( Pair(false, ""))
        }
    }
    private fun onReadyToPayComplete(
        networks: List<String>?, allowCreditCards: String?, cb: (ReadyToPayResult) -> Unit,
        task: Task<Boolean>)
    {
        try {
            // task.result throws if the task failed, which lands in the catch and yields
            // NOT_SUPPORTED.
            val result = task.result
            // Networks and the credit flag are stored only when the check succeeds, for use by the
            // later payment request.
            setSupportedNetworks(PaymentConfig.getAllowedNetworks(networks))
            setAllowCreditCards(allowCreditCards.toBoolean())
            cb(if (result) ReadyToPayResult.AVAILABLE else ReadyToPayResult.SUPPORTED)
        } catch (e: Exception) {
            ErrorReporter.trace("GooglePayManager Error ${e.localizedMessage}")
            cb(ReadyToPayResult.NOT_SUPPORTED)
        }
    }

    override fun start() {
        TODO("Not yet implemented")
    }

    override fun stop() {
        TODO("Not yet implemented")
    }

    fun postResultCode(resultCode: String, completion: (PaymentSession) -> Any){
        // Wraps the code in a one-field JSON object, for example "0" gives {"status":"0"}. The
        // PaymentSession built on it is passed to completion without parsing, and completion's
        // return value is ignored.
        val json= "{\"status\":\"$resultCode\"}"
        val h = PayloadParser(json)
        val session = PaymentSession(h)

        completion(session)
    }
}
