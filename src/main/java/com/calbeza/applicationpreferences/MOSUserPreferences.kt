/*
 * Fetches the current user's account and payment settings from the MOS service and keeps the
 * parsed values for callers. fetchUserData skips the request while an earlier one is under a
 * minute old for the same user key. Otherwise it stores the caller's callback in NetworkHolder,
 * makes this object the client's listener and sends a GET. The reply lands in onData, which
 * updates fields only on a successful payload with user data, or in onError, which clears the
 * expiry; both then run the stored callback once and clear it.
 */
package com.calbeza.applicationpreferences

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.DataListener
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.QueryParams
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.googlepaymodule.PaymentConfig
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import java.util.Calendar

class MOSUserPreferences : JsonSerializable, DataListener {

    private var userKey: String? = null

    private var quickDepositAvailable = false

    private var last4Digits: String? = null

    private var minimumQuickDepositAmount = 0.0

    private var messageCount = 0

    // Sports "My Offers" Enabled/Disabled
    private var displaySportsMyOffers = false

    private var threeDSecureUrl: String? = null

    private var threeDSecureTrackingGuid: String? = null

    private var threeDS2CardType: String? = null

    private var membersHostUrl: String? = null

    private var googlePayDefault = false

    private var googlePayCredentials: String? = null

    private var googlePaySupported: GooglePaySupported? = null

    /**
     * Epoch milliseconds until which fetchUserData reuses the stored values; 0 means there is no
     * valid fetch, so the next call sends a request.
     */
    private var expiryTime = 0L

    fun getUserKey() = userKey

    val isQuickDepositAvailable get() = quickDepositAvailable

    fun getLast4Digits() = last4Digits

    fun getMinimumQuickDepositAmount() = minimumQuickDepositAmount

    fun getMessageCount() = messageCount

    val isDisplaySportsMyOffers get() = displaySportsMyOffers

    fun getThreeDSecureUrl() = threeDSecureUrl

    fun getThreeDSecureTrackingGuid() = threeDSecureTrackingGuid

    fun getCardIssuerImageKey() = threeDS2CardType

    fun getMembersHostUrl() = membersHostUrl

    val isGooglePayDefault get() = googlePayDefault

    fun getGooglePayCredentials() = googlePayCredentials

    fun getGooglePaySupported() = googlePaySupported

    fun setUserKey(userKey: String?) {
        this.userKey = userKey
    }

    fun setQuickDepositAvailable(available: Boolean) {
        quickDepositAvailable = available
    }

    fun setLast4Digits(last4Digits: String?) {
        this.last4Digits = last4Digits
    }

    fun setMinimumQuickDepositAmount(minimumQuickDepositAmount: Double) {
        this.minimumQuickDepositAmount = minimumQuickDepositAmount
    }

    fun setMessageCount(messageCount: Int) {
        this.messageCount = messageCount
    }

    fun setDisplaySportsMyOffers(displaySportsMyOffers: Boolean) {
        this.displaySportsMyOffers = displaySportsMyOffers
    }

    fun setThreeDSecureUrl(threeDSecureUrl: String?) {
        this.threeDSecureUrl = threeDSecureUrl
    }

    fun setThreeDSecureTrackingGuid(threeDSecureTrackingGuid: String?) {
        this.threeDSecureTrackingGuid = threeDSecureTrackingGuid
    }

    fun setThreeDS2CardType(threeDS2CardType: String?) {
        this.threeDS2CardType = threeDS2CardType
    }

    fun setMembersHostUrl(membersHostUrl: String?) {
        this.membersHostUrl = membersHostUrl
    }

    fun setGooglePayDefault(googlePayDefault: Boolean) {
        this.googlePayDefault = googlePayDefault
    }

    fun setGooglePayCredentials(googlePayCredentials: String?) {
        this.googlePayCredentials = googlePayCredentials
    }

    fun setGooglePaySupported(googlePaySupported: GooglePaySupported?) {
        this.googlePaySupported = googlePaySupported
    }

    override fun onData(data: ByteArray) {

        // Parse the MOS response payload
        val payload: MOSPayload? = try {
            // The bytes are decoded as UTF-8 text. A parse failure is traced and leaves payload
            // null, so no field is updated but the callback still runs.
            val gson = Gson()
            gson.fromJson(
                String(data),
                MOSPayload::class.java)
        } catch (e: Exception) {
            ErrorReporter.trace("Failed to parse MOS response -> ${e.message}")
            null
        }

        // Parse the embedded Google Pay configuration
        val googlePaySupportedNullable: GooglePaySupported? = try {
            // An empty value or "[]" is not a parsable object, so no configuration is read from it
            val emptyResponseBody = payload?.Response?.UserDataResults?.googlePaySupported?.let { it.isEmpty() || it == "[]" } ?: true
            if (!emptyResponseBody) {
                val gson = Gson()
                // The Google Pay setting arrives as a JSON string nested inside the response, so
                // it is parsed a second time into its own object.
                gson.fromJson(
                    payload?.Response?.UserDataResults?.googlePaySupported,
                    GooglePaySupported::class.java)
            } else {
                null
            }
        } catch (e: Exception) {
            ErrorReporter.trace("Failed to parse Google Pay Supported response -> ${e.message}")
            null
        }

        // Success must be the exact text "true"; any other value, or a missing Response or
        // UserDataResults, keeps every previously stored value.
        if (payload != null && payload.Success == "true"
            && payload.Response != null && payload.Response.UserDataResults != null) {

            val userDataResults = payload.Response.UserDataResults ?: UserDataResults()

            // Defaults are used for any values missing from the response
            googlePaySupported = googlePaySupportedNullable ?: GooglePaySupported()
            // Substring match: for example "Menu,Cashier" turns quick deposit on, while a missing
            // value or "Cashier" alone turns it off.
            quickDepositAvailable = userDataResults.quickDepositSupported?.contains("Menu") ?: false
            // Only the exact text "True" counts, so "true" leaves Google Pay not default; when it
            // is default, quick deposit is forced on whatever the previous line decided.
            googlePayDefault = userDataResults.googlePayIsDefault == "True"
            if (googlePayDefault)
                quickDepositAvailable = true
            googlePayCredentials = userDataResults.googlePayCredentials
            // Payment network names are stored upper-case
            googlePaySupported?.PaymentNetworks?.forEachIndexed { index, network -> googlePaySupported?.PaymentNetworks?.set(index, network.uppercase()) }
            displaySportsMyOffers = userDataResults.displaySportsMyOffers == "True"
            // A missing or non-numeric count such as "abc" becomes 0; an unparsable minimum
            // deposit below likewise becomes 0.0.
            messageCount = userDataResults.messageCount?.toIntOrNull() ?: 0
            last4Digits = userDataResults.last4CardDigits
            threeDSecureUrl = userDataResults.threeDSecure2Url
            threeDSecureTrackingGuid = userDataResults.threeDSecure2TrackingGuid
            threeDS2CardType = userDataResults.threeDS2CardTypeDescription
            membersHostUrl = userDataResults.membersHostUrl
            minimumQuickDepositAmount = userDataResults.minimumQuickDepositAmount?.toDoubleOrNull() ?: 0.0

            // Records whose data is now stored, which fetchUserData compares against the current
            // user before reusing it.
            userKey = DataRegistry.user.userKey
        }

        // Invoke the pending callback once and clear it
        NetworkHolder.factory?.invoke()
        NetworkHolder.factory = null
    }

    override fun onError(error: String) {
        ErrorReporter.trace("Failed response from MOS -> $error")

        // Allow a new fetch right away, then invoke the pending callback once and clear it
        expiryTime = 0L
        // The callback is cleared before it runs, so a callback that calls fetchUserData again can
        // store its own callback without it being wiped afterwards.
        val pending = NetworkHolder.factory
        NetworkHolder.factory = null
        pending?.invoke()
    }

    /**
     * Returns early, without running the callback, while cached data is valid; a null stored key
     * compares as an empty string. Example: after a fetch for user A, a call thirty seconds later
     * for A returns early, while the same call for B sends a request.
     */
    fun fetchUserData(callback: (() -> Unit)? = null) {
        // Is the information previously fetched still valid?
        if (expiryTime != 0L && System.currentTimeMillis() < expiryTime && ((userKey ?: "") == DataRegistry.user.userKey)) {
            return
        }

        // A callback still pending from an earlier request is replaced here and will not be run.
        NetworkHolder.factory = callback

        NetworkHolder.client.listener = this

        val path = "${DataRegistry.config.domain.toHostWithScheme()}/moswrapperapi/v2getuserdata"
        val request = HttpRequest()

        request.method = HttpMethod.GET
        val params = QueryParams()

        // The "ua" list names the fields requested; the two Google Pay fields are added only when
        // an application context exists and PaymentConfig reports Google Pay available.
        params.put("ua", "MessageCount,QuickDepositSupported,DisplaySportsMyOffers,MinimumQuickDepositAmount,Last4CardDigits${App.applicationContext?.let { if (PaymentConfig.isAvailable(it)) ",googlepaySupported,googlepayDepositMinimum" else "" } ?: ""}")

        params.put("p", DataRegistry.user.platform)
        params.put("ci", DataRegistry.user.countryCode)
        request.urlVariables = params
        request.timeout = 15000
        NetworkHolder.client.load(path, request)

        // The expiry is set when the request is sent, not when it succeeds. An unsuccessful response
        // still blocks a refetch for one minute, but a request error clears the expiry.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MINUTE, 1)

        expiryTime = calendar.timeInMillis

        // Stored at send time so the expiry check above compares against the user this request was
        // made for.
        userKey = DataRegistry.user.userKey
    }
}
