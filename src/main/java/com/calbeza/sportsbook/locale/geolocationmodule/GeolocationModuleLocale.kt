package com.calbeza.sportsbook.locale.geolocationmodule

import android.content.Context
import android.telephony.TelephonyManager
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.geolocationmodule.LocationResult
import java.util.Locale

/**
 * Locale settings of the geolocation module: where the app config is fetched, which country codes
 * it accepts and the lookup tried before the offline polygons and the platform geocoder.
 */
object GeolocationModuleLocale {

    /** True while no domain was stored by an earlier run (empty LAST_DOMAIN preference). */
    val hasNoLastDomain: Boolean
        get() = UserPreferences.getStringPref(StringPreferenceKey.LAST_DOMAIN).isNullOrEmpty()

    /** The app config (country and state addresses) on the host of the current domain. */
    val configUrl: String
        get() = DataRegistry.config.domain.toHostWithScheme() + "/appconfigapi/countries"

    /** A country code is served when it is one of the ISO 3166 two-letter codes. */
    fun isCountrySupported(countryCode: String): Boolean =
        countryCode.length == 2 && Locale.getISOCountries().contains(countryCode.uppercase())

    /**
     * Lookup before the offline polygons: the country of the mobile network the device is on, when
     * it reports one; null otherwise.
     */
    fun getLocationResult(latitude: Float, longitude: Float, context: Context): LocationResult? =
        lookupLocation(latitude, longitude, context)

    /** The network country of the device as a result, or null when the device has none. */
    fun lookupLocation(latitude: Float, longitude: Float, context: Context): LocationResult? {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
        val country = telephony.networkCountryIso?.uppercase() ?: return null
        return if (isCountrySupported(country)) LocationResult(country) else null
    }
}
