package com.calbeza.geocomplymodule.utils

import android.content.SharedPreferences
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import location.LocationState
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.reflect.full.createInstance

/**
 * Dates are read in UTC with a literal 'Z', so the time zone is set explicitly before parsing.
 */
object GeoComplyUtils {
    private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    /**
     * These are preferences for geocomply and stored via the UserPreferences helper.
     */
    class GeoComplyPreferences : JsonSerializable {
        var code: String? = null
        var expiry: Long? = null
        /**
         * Raw state code; toValidity maps it to a LocationState.
         */
        var validityState: Int = 0
    }

    /**
     * Gets geocomply preferences from the cache or the stored JSON, else a new instance
     */
    private val preferences: GeoComplyPreferences
        get() {
            // qualifiedName is only null for local or anonymous classes; then a fresh instance is
            // returned without caching.
            val key = GeoComplyPreferences::class.qualifiedName
            val result: JsonSerializable
            if (key == null) {
                result = GeoComplyPreferences::class.createInstance()
            } else {
                // The cache holds the same instance that is returned, so the setters below change
                // what later reads see.
                val cached = UserPreferences.additionalPreferencesMap[key]
                if (cached != null) {
                    result = cached as GeoComplyPreferences
                } else {
                    val sharedPreferences: SharedPreferences? = UserPreferences.userPrefsValue
                    val json = sharedPreferences?.getString(key, null)
                    result = if (json != null) {
                        try {
                            // Unparseable JSON falls back to a default instance rather than
                            // throwing.
                            Gson().fromJson<GeoComplyPreferences>(json, GeoComplyPreferencesToken().type)
                        } catch (e: Exception) {
                            GeoComplyPreferences::class.createInstance()
                        }
                    } else {
                        GeoComplyPreferences::class.createInstance()
                    }
                    UserPreferences.additionalPreferencesMap[key] = result
                }
            }
            return result as GeoComplyPreferences
        }

    /**
     * Any value other than 0, 1 or 2 is treated as INVALID.
     */
    fun toValidity(int: Int): LocationState = when (int){
        0 -> LocationState.UNDETERMINED
        2 -> LocationState.VALID
        1 -> LocationState.INVALID
        else -> LocationState.INVALID
    }

    /**
     * Gets the remaining amount of milliseconds until a repeat must occur.
     */
    fun getRemainingMillis(): Long = preferences.expiry?.let { it - Date().time} ?: 0L

    /**
     * Gets the expiry date of the GeoComply session, or null if it is missing or cannot be parsed.
     */
    fun getExpiryDate() : Date? {
        preferences.code?.let { dateString ->
            return try {
                val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                dateFormat.parse(dateString)
            } catch (e: ParseException) {
                null
            }
        }
        return null
    }

    /**
     * Sets the expiry date of the GeoComply session.
     */
    fun setExpiry(seconds : Long){
        // setExpiry(30) stores the current time in milliseconds plus 30000.
        preferences.expiry = Date().time + TimeUnit.SECONDS.toMillis(seconds)
    }

    /**
     * Sets the GeoComply location code
     */
    fun setLocationCode(code : String?){
        preferences.code = code ?: ""
    }

    /**
     * Sets the validity state of the GeoComply API
     */
    fun setValidityState(int: Int){
        preferences.validityState = int
    }
}
