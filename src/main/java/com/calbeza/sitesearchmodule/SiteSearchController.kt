/*
 * Coordinates site search. It builds the bar, the input header and the results views through
 * SearchPageFactory using one page-variant key, and forwards events from those views to a
 * SiteSearchDelegate. Recent searches live in a SiteSearchPreferences object that is cached in
 * UserPreferences and is read from stored JSON the first time. The header and the default results
 * view are created lazily on first use, while the bar is created at construction.
 */
package com.calbeza.sitesearchmodule

import android.content.Context
import com.calbeza.gen6.data.SportsConfiguration
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance

class SiteSearchController (
    private val context: Context,
    val delegate: SiteSearchDelegate
): RecentSearchesDelegate, SearchSubmitListener, SearchHeaderDelegate, SearchConfigListener {

    /**
     * Read once and passed to every factory call, so all the pieces use the same variant.
     */
    private val sourceKey = SportsConfiguration.getPageVariant("AX")
    private var currentView: AbstractSearchResultsView? = null
    /**
     * Built on first access and reused; getOrCreateResultsView returns it when no recent searches
     * exist.
     */
    private val resultsView: AbstractSearchResultsView by lazy {
        val page = SearchPageFactory.createPage(context, this@SiteSearchController, sourceKey)
        page
    }
    /**
     * The first call to any input bar method creates the header.
     */
    private val inputBarView: SearchHeaderBase by lazy {
        SearchPageFactory.createHeader(
            context,
            this@SiteSearchController,
            sourceKey
        )
    }
    private val rootView = SearchPageFactory.createBar(context, sourceKey)
    /**
     * Registers this controller on a new SearchConfig, which dispose later refreshes.
     */
    private val subscriptions = SearchConfig().apply { addDelegate(this@SiteSearchController) }

    // Cached preferences, else read from storage as JSON, else a fresh instance
    private val siteSearchPrefs: SiteSearchPreferences
        get() {
            val key = SiteSearchPreferences::class.qualifiedName
            val prefs: JsonSerializable
            // The qualified name, as the recent-search views and the preference flush key it (simpleName
            // kept the searches apart from them); it is null only for anonymous or local classes; a fresh uncached instance is
            // then returned on every read.
            if (key == null) {
                prefs = SiteSearchPreferences::class.createInstance()
            } else {
                // A cache hit returns the same object each time, so changes made through this
                // getter land on the shared cached instance.
                val cached = UserPreferences.additionalPreferencesMap[key]
                if (cached != null) {
                    prefs = cached as SiteSearchPreferences
                } else {
                    // A missing store or a missing key both fall through to a fresh instance.
                    val json = UserPreferences.userPrefs?.getString(key, null)
                    prefs = if (json != null) {
                        // Malformed JSON yields a fresh, empty instance instead of an exception.
                        try {
                            Gson().fromJson<SiteSearchPreferences>(json, object : TypeToken<SiteSearchPreferences>() {}.type)
                        } catch (e: Exception) {
                            SiteSearchPreferences::class.createInstance()
                        }
                    } else {
                        SiteSearchPreferences::class.createInstance()
                    }
                    // Whatever was produced is cached, so later reads skip storage and parsing.
                    UserPreferences.additionalPreferencesMap[key] = prefs
                }
            }
            return prefs as SiteSearchPreferences
        }

    override fun clearRecentSearches() {
        // The list is replaced on the cached preferences, and then the delegate is told.
        siteSearchPrefs.searches = ArrayList()
        delegate.onHistoryCleared()

    }

    /**
     * The delegate hears the search first, and then the bar shows the submitted text, such as a
     * tapped result's name.
     */
    override fun onSearchSubmitted(search: String) {
        delegate.onSearchSubmitted(search)
        inputBarView.setInputBarText(search)
    }

    fun saveSearchText() {
        // Adds whatever text the bar currently holds.
        siteSearchPrefs.addSearch(inputBarView.getSearchBarText())
    }

    fun getOrCreateResultsView(): AbstractSearchResultsView? {

        // With recent searches, each call creates a new view through createDelegate, and the cast
        // requires that it be an AbstractSearchResultsView; otherwise the shared lazy resultsView
        // is returned.
        currentView =
            if (siteSearchPrefs.searches.isNotEmpty()) SearchPageFactory.createDelegate(
                context,
                this@SiteSearchController,
                sourceKey
            ) as AbstractSearchResultsView else resultsView
        // This is replaced on each call, so a tap on the returned view removes focus from the
        // input.
        currentView?.tapHandler = { inputBarView.unfocusInput() }
        return currentView

    }

    override fun onSearchTermChanged(text: String) {
        delegate.onSearchTextChanged(text)
    }

    override fun onSiteSearchDisabled() {
        delegate.onDismissRequested()
    }

    override fun onSearchCleared() {
        delegate.onSearchFocused()
    }

    override fun onSiteSearchEnabled() {
        delegate.onSearchClosed()
    }

    fun clearInputBar() {
        inputBarView.focusInput()
    }

    fun resizeInputBar(height: Number) {
        inputBarView.collapseBar()
    }

    fun getInputBarView(): ValidatedLayout = inputBarView

    fun getRootView(): ValidatedLayout = rootView

    fun refreshInputBar(){
        inputBarView.resetSearch()
    }

    fun dispose() {
        // Only the view most recently returned by getOrCreateResultsView is released; nothing is
        // released if that was never called.
        currentView?.releaseResources()
        subscriptions.refreshConfig()
    }
}
