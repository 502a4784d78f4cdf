/*
 * Shows recent searches from SiteSearchPreferences under a header whose clear action is passed to
 * the delegate. The preferences object comes from the shared UserPreferences cache, otherwise from
 * its stored JSON, otherwise from a fresh instance. Any object loaded from storage or freshly
 * created is cached under the class's qualified name.
 */
package com.calbeza.sitesearchmodule

import android.content.Context
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance

class RecentSearchesView(context: Context, private val recentSearchesDelegate: RecentSearchesDelegate) : SearchResultsPanel(context, recentSearchesDelegate), ClearListener {
    override fun createChildren() {
        val className = SiteSearchPreferences::class.qualifiedName
        // Cached preferences first, then the stored JSON, else a new instance
        val prefs = (className?.let { key ->
            val existing = UserPreferences.additionalPreferencesMap[key]
            if (existing != null) {
                existing as SiteSearchPreferences
            } else {
                val preference = UserPreferences.userPrefs?.getString(key, null)
                val loaded = preference?.let {
                    try {
                        // Malformed stored JSON falls back to a new, empty preferences instance
                        // instead of throwing.
                        Gson().fromJson<SiteSearchPreferences>(it, PreferencesTypeToken().type)
                    } catch (e: Exception) {
                        SiteSearchPreferences::class.createInstance()
                    }
                } ?: SiteSearchPreferences::class.createInstance()
                // Caching the object lets later views reuse it without parsing the JSON again.
                UserPreferences.additionalPreferencesMap[key] = loaded
                loaded
            }
        } ?: SiteSearchPreferences::class.createInstance())

        searchResults = prefs.searches

        // Passing this as the listener routes header taps to onClearRequested and on to the
        // delegate.
        heading = RecentSearchesHeader(context, this)
        super.createChildren()

        rebuildResults()
    }

    override fun onClearRequested() {
        recentSearchesDelegate.clearRecentSearches()
    }

    private class PreferencesTypeToken : TypeToken<SiteSearchPreferences>()
}
