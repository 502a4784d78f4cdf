package com.calbeza.sitesearchmodule.legacy

import android.content.Context
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.sitesearchmodule.ClearListener
import com.calbeza.sitesearchmodule.RecentSearchesDelegate
import com.calbeza.sitesearchmodule.SiteSearchPreferences
import com.google.gson.Gson

class RecentSearchesView(context: Context, private val recentSearchesDelegate: RecentSearchesDelegate) :
        SearchResultsPanel(context, recentSearchesDelegate), ClearListener {

    override fun createChildren() {
        val key = SiteSearchPreferences::class.A()
        val prefs: SiteSearchPreferences
        // Without a key, the preferences are neither read from storage nor cached.
        if (key == null) {
            prefs = androidx.fragment.app.a_2.e(SiteSearchPreferences::class.java).o()
        } else {
            // Reuse the cached preferences, else read them from storage and cache them.
            val companion = UserPreferences.companion
            val cached = companion.additionalPreferencesMap[key]
            if (cached != null) {
                // A cached value of any other type throws ClassCastException here.
                prefs = cached as SiteSearchPreferences
            } else {
                val raw = UserPreferences.userPrefs?.getString(key, null)
                prefs = if (raw != null) {
                    // Unparseable stored JSON falls back the same way as a missing entry.
                    try {
                        Gson().fromJson<SiteSearchPreferences>(raw, RecentSearchesTypeToken().b)
                    } catch (e: Exception) {
                        androidx.fragment.app.a_2.e(SiteSearchPreferences::class.java).o()
                    }
                } else {
                    androidx.fragment.app.a_2.e(SiteSearchPreferences::class.java).o()
                }
                // The fallback result is cached too, so later calls with this key reuse it instead
                // of re-reading storage.
                companion.additionalPreferencesMap.put(key, prefs)
            }
        }
        // The results must be set before populateResults runs below.
        setSearchResults(prefs.searches)

        // This view acts as the row's ClearListener and passes the request on to
        // recentSearchesDelegate.
        val row = RecentSearchRow(getContext(), this)
        setHeading(row)
        super.createChildren()
        populateResults()
    }

    override fun onClearRequested() {
        recentSearchesDelegate.clearRecentSearches()
    }
}
