/*
 * Shows a results panel of recent searches read from user preferences, headed by a
 * RecentSearchRow. createChildren loads the preferences, takes their searches list as
 * searchResults, installs the heading and calls populateResults after the parent setup. The view
 * passes itself to the row as ClearListener, so a clear tap reaches the RecentSearchesDelegate.
 */
package com.calbeza.sitesearchmodule.legacy

import android.content.Context
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.sitesearchmodule.ClearListener
import com.calbeza.sitesearchmodule.RecentSearchesDelegate
import com.calbeza.sitesearchmodule.SiteSearchPreferences
import com.google.gson.Gson
import kotlin.reflect.full.createInstance

class RecentSearchesView(context: Context, private val recentSearchesDelegate: RecentSearchesDelegate) :
        SearchResultsPanel(context, recentSearchesDelegate), ClearListener {

    override fun createChildren() {
        val key = SiteSearchPreferences::class.qualifiedName
        val prefs: SiteSearchPreferences
        if (key == null) {
            prefs = SiteSearchPreferences::class.createInstance()
        } else {
            // Reuse the cached preferences, else read them from storage and cache them.
            val companion = UserPreferences
            val cached = companion.additionalPreferencesMap[key]
            if (cached != null) {
                // The as cast throws ClassCastException if another type is stored under this key.
                prefs = cached as SiteSearchPreferences
            } else {
                val raw = UserPreferences.userPrefs?.getString(key, null)
                prefs = if (raw != null) {
                    try {
                        Gson().fromJson<SiteSearchPreferences>(raw, RecentSearchesTypeToken().type)
                    } catch (e: Exception) {
                        SiteSearchPreferences::class.createInstance()
                    }
                } else {
                    SiteSearchPreferences::class.createInstance()
                }
                // Defaults are cached too, so later loads reuse them instead of reading storage
                // again.
                companion.additionalPreferencesMap.put(key, prefs)
            }
        }
        searchResults = prefs.searches

        val row = RecentSearchRow(getContext(), this)
        heading = row
        super.createChildren()
        populateResults()
    }

    override fun onClearRequested() {
        recentSearchesDelegate.clearRecentSearches()
    }
}
