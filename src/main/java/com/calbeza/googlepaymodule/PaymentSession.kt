/*
 * Turns one request's JSON into the values for a Google Pay payment request and decides whether
 * they are complete. parseParams must run before isValid or buildPaymentDataRequest; until then
 * the fields keep their null or empty defaults and isValid returns false. The country comes from
 * user settings rather than from the request. The card networks and credit flag come from the
 * shared GooglePayHolder.manager.
 */
package com.calbeza.googlepaymodule

import android.text.TextUtils
import com.calbeza.gen6.data.DataRegistry
import org.json.JSONException
import org.json.JSONObject
import com.google.android.gms.wallet.PaymentDataRequest

class PaymentSession(private val request: PayloadParser = PayloadParser()) {

    private var amount: Int? = null
    private var exponent: Int? = null
    private var countryCode: String? = null
    private var currencyCode: String? = null
    private var merchantId: String? = null
    /**
     * Holds the parts of merchantId split on colons: index 0 becomes the gateway merchant id and
     * index 1 the gateway.
     */
    private var networks: List<String> = emptyList()
    private var callback: String = ""

    @Throws(JSONException::class)
    fun parseParams(){

        val obj = request.json
        // getInt and getString throw JSONException when a key is missing or has the wrong type,
        // which stops the parse with the earlier fields already set.
        this.amount = obj.getInt("amount")
        this.exponent = obj.getInt("exponent")
        this.currencyCode = obj.getString("currencyCode")
        this.countryCode = DataRegistry.userSettings.countryCode
        this.merchantId = obj.getString("merchantId")
        this.callback = obj.getString("callback")

        if(!TextUtils.isEmpty(merchantId)) {
            merchantId?.run {
                // A limit of 0 means no limit, so "m1:gw" gives ["m1", "gw"], while "a:b:c" gives
                // three parts and fails isValid.
                networks = this.split(":", ignoreCase = false, limit = 0)
            }
        }
    }

    private fun buildTokenizationParams(): JSONObject {
        // Throws IndexOutOfBoundsException when fewer than two parts were parsed, so it should run
        // only after isValid returns true.
        return PaymentJson.buildTokenizationSpec(networks[0], networks[1])
    }

    private fun buildTransactionInfo(): JSONObject{
        // A missing amount or exponent falls back to 0 here.
        return PaymentJson.buildTransactionInfo(amount ?: 0, exponent ?: 0, currencyCode, countryCode)
    }

    fun buildPaymentDataRequest(): PaymentDataRequest {
        val transaction = buildTransactionInfo()
        val tokenizationErams = buildTokenizationParams()
        return PaymentJson.buildPaymentDataRequest(transaction, tokenizationErams, GooglePayHolder.manager.getSupportedNetworks(), GooglePayHolder.manager.getAllowCreditCards())
    }

    fun isValid(): Boolean{
        return amount != null &&
            exponent != null &&
            !TextUtils.isEmpty(currencyCode) &&
            !TextUtils.isEmpty(merchantId) &&
            networks.size == 2 &&
            callback.isNotEmpty()
    }
}
