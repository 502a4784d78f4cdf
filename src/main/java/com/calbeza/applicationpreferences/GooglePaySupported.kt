/*
 * Google Pay settings that Gson fills from JSON text; each field stays null when its key is
 * absent.
 */
package com.calbeza.applicationpreferences

import com.calbeza.gen6.data.Marker

@Marker
data class GooglePaySupported(
    var PaymentNetworks: Array<String>? = null,
    var Exponent: String? = null,
    var CurrencyISOCode: String? = null,
    var MerchantCountryCode: String? = null,
    var AllowCreditCards: Boolean? = null
)
