package com.calbeza.applicationpreferences

import com.calbeza.gen6.data.Marker
import com.google.gson.annotations.SerializedName

/**
 * The user data fields asked for in the "ua" list of /moswrapperapi/v2getuserdata, all as the
 * strings the service sends; absent keys stay null.
 */
@Marker
internal data class UserDataResults(
    @SerializedName("MessageCount") var messageCount: String? = null,
    @SerializedName("QuickDepositSupported") var quickDepositSupported: String? = null,
    @SerializedName("DisplaySportsMyOffers") var displaySportsMyOffers: String? = null,
    @SerializedName("MinimumQuickDepositAmount") var minimumQuickDepositAmount: String? = null,
    @SerializedName("Last4CardDigits") var last4CardDigits: String? = null,
    @SerializedName("ThreeDSecure2Url") var threeDSecure2Url: String? = null,
    @SerializedName("ThreeDSecure2TrackingGuid") var threeDSecure2TrackingGuid: String? = null,
    @SerializedName("ThreeDS2CardTypeDescription") var threeDS2CardTypeDescription: String? = null,
    @SerializedName("MembersHostUrl") var membersHostUrl: String? = null,
    @SerializedName("GooglePayIsDefault") var googlePayIsDefault: String? = null,
    @SerializedName("GooglePayCredentials") var googlePayCredentials: String? = null,
    @SerializedName("googlepaySupported") var googlePaySupported: String? = null
)
