/*
 * Supplies the fixed settings used to build Google Pay requests: environment, request code, auth
 * methods, card network names and the gateway key names. It also offers an availability check
 * based on the install source and the Play services version. Every member lives in the
 * SupportChecker companion, so callers write PaymentConfig.name.
 */
package com.calbeza.googlepaymodule

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import com.calbeza.sportsbook.App
import org.json.JSONArray
import java.util.HashMap
import java.util.Locale

class PaymentConfig {
    companion object SupportChecker {

        /**
         * Used to match the payment sheet's activity result to this flow.
         */
        const val REQUEST_CODE = 9196

        /**
         * Compared against the long version code of Play services in isAvailable.
         */
        private const val MIN_GMS_VERSION = 114_00_000

        const val ENVIRONMENT_TEST = 0
        const val ENVIRONMENT_PRODUCTION = 1
        const val ENVIRONMENT_SANDBOX = 2

        private const val VISA_KEY = "visa"
        private const val MASTERCARD_KEY = "mastercard"

        private const val MASTERCARD_NETWORK = "MASTERCARD"
        private const val VISA_NETWORK = "VISA"

        private val CARD_TYPE_IDS = listOf(5, 4)
        /**
         * A single shared array that getAuthMethods returns by reference, so every request built
         * in the process puts this same instance into its parameters.
         */
        private val AUTH_METHODS = JSONArray().put("CRYPTOGRAM_3DS")

        const val GATEWAY = "gateway"
        const val GATEWAY_MERCHANT_ID = "gatewayMerchantId"

        /**
         * Builds a fresh map on each call, with lowercase keys mapped to the network names the API
         * expects.
         */
        private fun networkNames(): Map<String, String> {
            val map = HashMap<String, String>(2)
            map[VISA_KEY] = VISA_NETWORK
            map[MASTERCARD_KEY] = MASTERCARD_NETWORK
            return map
        }

        fun isAvailable(context: Context): Boolean {

            // Checked first, so an app not installed from the Play Store reports false without
            // querying the package manager.
            if(!App.isInstalledFromPlayStore()) {
                return false
            }

            return try {
                val packageInfo = context.packageManager.getPackageInfo("com.google.android.gms", 0)
                PackageInfoCompat.getLongVersionCode(packageInfo) >= MIN_GMS_VERSION.toLong()
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        fun getEnvironment(): Int {
            return ENVIRONMENT_PRODUCTION
        }

        fun getCardTypeIds(): List<Int> {
            return CARD_TYPE_IDS
        }

        fun getAuthMethods(): JSONArray {
            return AUTH_METHODS
        }

        fun getAllowedNetworks(networks: List<String>?): JSONArray {
            val map = networkNames()
            val array = JSONArray()
            networks?.forEach {
                // Names match case-insensitively through UK lowercasing. For example, ["Visa",
                // "AMEX", "mastercard"] gives ["VISA", "MASTERCARD"]. Unknown names are dropped,
                // duplicates are kept in order, and null or empty input yields an empty array.
                if(map.containsKey(it.lowercase(Locale.UK))) {
                    array.put(map[it.lowercase(Locale.UK)])
                }
            }
            return array
        }

        fun getAllowedAuthMethods(): JSONArray {
            return getAuthMethods()
        }
    }
}
