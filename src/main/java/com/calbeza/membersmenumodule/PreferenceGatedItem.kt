/*
 * Builds the grid item's children only when the MOS preferences enable sports offers display and
 * the user is logged in; otherwise the item stays empty. Preferences are resolved in order: the
 * shared in-memory map, then JSON from stored user preferences read with Gson, then a new default
 * instance. A value resolved by the last two steps is cached in the map, so later items skip
 * parsing.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.applicationpreferences.MOSUserPreferences
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance

class PreferenceGatedItem(context: Context) : TappableGridItem(context) {
    /**
     * A TypeToken subclass keeps the generic type available at runtime for Gson.
     */
    class MosPreferencesTypeToken : TypeToken<MOSUserPreferences>()

    override fun createChildren() {
        // Cached preferences first, then stored JSON, else a fresh instance
        val key = MOSUserPreferences::class.simpleName
        /**
         * When there is no simple name, a default instance is used and nothing is cached.
         */
        val mosPrefs: MOSUserPreferences = if (key == null) {
            MOSUserPreferences::class.createInstance()
        } else {
            val cached = UserPreferences.additionalPreferencesMap[key]
            if (cached != null) {
                // The cast expects any value stored under this key to be a MOSUserPreferences.
                cached as MOSUserPreferences
            } else {
                val json = UserPreferences.userPrefs?.getString(key, null)
                val loaded: JsonSerializable = if (json != null) {
                    try {
                        Gson().fromJson<MOSUserPreferences>(json, MosPreferencesTypeToken().type)
                    } catch (e: Exception) {
                        MOSUserPreferences::class.createInstance()
                    }
                } else {
                    MOSUserPreferences::class.createInstance()
                }
                UserPreferences.additionalPreferencesMap[key] = loaded
                loaded as MOSUserPreferences
            }
        }
        /**
         * Both conditions must hold, so a logged-out user never gets children even when the
         * preference is on.
         */
        if (mosPrefs.isDisplaySportsMyOffers && DataRegistry.user.isLoggedIn) {
            super.createChildren()
        }
    }
}
