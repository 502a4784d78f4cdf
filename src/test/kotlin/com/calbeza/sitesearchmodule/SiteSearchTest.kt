package com.calbeza.sitesearchmodule

import android.app.Application
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.PageTopicManager
import com.calbeza.gen6.data.PullDataProcessor
import com.calbeza.gen6.data.StreamDataProcessor
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.gen6.util.startStandIn
import com.calbeza.sitesearchmodule.legacy.ExampleSearchesView
import com.calbeza.sitesearchmodule.legacy.LegacySearchBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SiteSearchTest {

    private val server = startStandIn()

    /** The card's side of the controller: what reaches SiteSearchCard. */
    private class Card : SiteSearchDelegate {
        val events = ArrayList<String>()
        override fun onSearchSubmitted(search: String) { events.add("submit:$search") }
        override fun onDismissRequested() { events.add("dismiss") }
        override fun onSearchTextChanged(text: String) { events.add("text:$text") }
        override fun onSearchFocused() { events.add("focus") }
        override fun onSearchClosed() { events.add("close") }
        override fun onHistoryCleared() { events.add("cleared") }
    }

    @Before
    fun setUp() {
        UserPreferences.initialize(RuntimeEnvironment.getApplication())
        DataRegistry.dispatcher = PageTopicManager(StreamDataProcessor(), PullDataProcessor())
        DataRegistry.configHolder = null
        SearchConfig.minSearchLength = 2
        SearchConfig.siteSearchEnabled = true
    }

    @After
    fun stop() = server.stop()

    @Test
    fun pickedExampleIsSearchedAndAQueryBelowTheMinimumIsNot() {
        val card = Card()
        val search = SiteSearchController(RuntimeEnvironment.getApplication(), card)
        val examples = search.getOrCreateResultsView() as ExampleSearchesView
        examples.createChildren()

        // Picking an example searches for it and shows it in the box.
        examples.onResultSelected("Westford")
        val bar = search.getInputBarView() as LegacySearchBar
        assertEquals("Westford", bar.getSearchBarText())

        // One character is below the minimum of two: the card hears nothing of it.
        bar.onSearchTextChanged("E")
        bar.onSearchTextChanged("Ea")
        assertEquals(listOf("submit:Westford", "text:Ea"), card.events)
    }

    @Test
    fun recentSearchesKeepTheNewestSevenAcrossRuns() {
        val search = SiteSearchController(RuntimeEnvironment.getApplication(), Card())
        val bar = search.getInputBarView() as LegacySearchBar
        for (term in listOf("a1", "a2", "a3", "a4", "a5", "a6", "a2", "a7", "a8")) {
            bar.setInputBarText(term)
            search.saveSearchText()
        }
        UserPreferences.flushAdditionalPreferences()

        // A later run reads them back from storage.
        UserPreferences.additionalPreferencesMap.clear()
        val stored = UserPreferences.initializeAdditionalPreferences<SiteSearchPreferences>()
        assertEquals(listOf("a8", "a7", "a6", "a5", "a4", "a3", "a2"), stored.searches)
    }
}
