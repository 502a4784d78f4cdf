/*
 * Builds the JSON for Google Pay API requests and reads the token out of a finished payment.
 * buildApiVersion supplies the base object, and the merchant, card method, transaction and
 * tokenization builders supply the parts. buildPaymentDataRequest assembles these parts and
 * converts the string with PaymentDataRequest.fromJson. GooglePayManager's readiness request
 * reuses the base, merchant and card method builders but leaves out tokenization and transaction
 * info.
 */
package com.calbeza.googlepaymodule

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode

class PaymentJson {

    companion object RequestBuilder {

        @Throws(JSONException::class)
        fun buildCardPaymentMethod(networks: JSONArray?, capabilityCredit: Boolean) : JSONObject {
            val cardPaymentMethod = JSONObject()
            cardPaymentMethod.put("type", "CARD")
            val parameters = JSONObject()
            parameters.put("allowedAuthMethods", PaymentConfig.getAllowedAuthMethods())
            // With org.json, putting null removes the key, so a null networks array leaves
            // allowedCardNetworks out of the parameters.
            parameters.put("allowedCardNetworks", networks)
            parameters.put("allowCreditCards", capabilityCredit)
            cardPaymentMethod.put("parameters", parameters)
            return cardPaymentMethod
        }

        fun extractToken( paymentData: PaymentData): String? {
            val paymentDataJson: JSONObject
            var token: String? = null
            // Returns null when the payment data has no JSON, when its tokenization type is not
            // PAYMENT_GATEWAY, or when an expected key is missing, because the JSONException is
            // swallowed.
            val paymentInformation = paymentData.toJson() ?: return null
            try {
                paymentDataJson = JSONObject(paymentInformation).getJSONObject("paymentMethodData")

                // The gateway token string is returned unchanged; GooglePayManager Base64-encodes
                // it afterward.
                if ("PAYMENT_GATEWAY" == paymentDataJson.getJSONObject("tokenizationData").getString("type")) {
                    val tokenPaymentData = paymentDataJson.getJSONObject("tokenizationData").getString("token")
                    token = tokenPaymentData
                }
            } catch (e: JSONException) {
            }
            return token
        }

        fun buildPaymentDataRequest(transactionInfo: JSONObject?, tokenizationParams: JSONObject?, supportedNetworks: JSONArray?, capabilityCredit: Boolean) : PaymentDataRequest {
            return try {
                val paymentDataRequest = buildApiVersion()
                paymentDataRequest.put("merchantInfo", buildMerchantInfo())
                val cardPaymentMethod = buildCardPaymentMethod(supportedNetworks, capabilityCredit)
                // The tokenization spec is attached only here, to the card method of the payment
                // request.
                cardPaymentMethod.put("tokenizationSpecification", tokenizationParams)
                val allowedPaymentMethods = JSONArray().put(cardPaymentMethod)
                paymentDataRequest.put("allowedPaymentMethods", allowedPaymentMethods)
                paymentDataRequest.put("transactionInfo", transactionInfo)
                val json = paymentDataRequest.toString()
                PaymentDataRequest.fromJson(json)
            } catch (e: JSONException) {
                buildPaymentDataRequest(null, null, null, false)
            }
        }

        fun loadPaymentData(request: PaymentDataRequest, paymentsClient: PaymentsClient): Task<PaymentData> {
            val task: Task<PaymentData> = paymentsClient.loadPaymentData(request)
            return task
        }

        /**
         * amount is in minor units shifted by exponent, e.g. 1234 with exponent 2 gives "12.34".
         * All digits are kept and the value is written in plain notation.
         */
        private fun formatAmount( amount: Int, exponent: Int): String {

            // Precision 0 means no rounding, so HALF_EVEN never applies. A negative exponent
            // scales the value up: 1234 with exponent -2 gives "123400", exponent 0 gives "1234",
            // and -50 with exponent 2 gives "-0.50".
            return BigDecimal(BigInteger(amount.toString()), exponent,
                MathContext(MathContext.UNLIMITED.precision,
                    RoundingMode.HALF_EVEN))
                .toPlainString()
        }

        @Throws(JSONException::class)
        fun buildApiVersion(): JSONObject {
            return JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0)
        }

        @Throws(JSONException::class)
        fun buildMerchantInfo(): JSONObject {
            return JSONObject()
                .put("merchantName", "Example Merchant Co")
        }

        fun buildTransactionInfo( amount: Int, exponent: Int, currencyCode: String?, countryCode: String?): JSONObject {
            return JSONObject().run {
                put("totalPrice", formatAmount(amount, exponent))
                // Because put drops null values, a null countryCode or currencyCode leaves that
                // key out of the object.
                put("totalPriceStatus", "FINAL")
                put("countryCode", countryCode)
                put("currencyCode", currencyCode)
            }
        }

        fun buildTokenizationSpec( merchantId: String?, gateway: String?): JSONObject {
            return JSONObject().run {
                // extractToken checks for this same type string when it reads the token back.
                put("type", "PAYMENT_GATEWAY")
                put("parameters", JSONObject().run {
                    put(PaymentConfig.GATEWAY, gateway)
                    put(PaymentConfig.GATEWAY_MERCHANT_ID, merchantId)
                })
            }
        }
    }
}
