package com.calbeza.sitesearchmodule

import android.widget.EditText
import com.calbeza.cardstack.BetslipWebView
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.AndroidMessageHandlers
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.mainmodule.SiteSearchCard
import com.calbeza.mainmodule.SportsMenuCard
import com.calbeza.mainmodule.MainScreen
import com.calbeza.startupmodule.mainScreen
import com.calbeza.startupmodule.reloaded
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.sitesearchmodule.legacy.ExampleSearchesView
import com.calbeza.sitesearchmodule.legacy.SearchInputField
import com.calbeza.sitesearchmodule.legacy.SearchResultItem
import com.calbeza.startupmodule.Startup
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import standin.Endpoint
import standin.PushServer
import com.calbeza.sitesearchmodule.legacy.SearchEmptyStatePanel
import org.junit.Assert.assertNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteSearchTabTest {

    @Test
    fun typedQuerySearchesInTheCardsPageAndAResultOpensItsSportsPage() {
        val start = Startup()
        val screen = start.mainScreen(NavigationContent.SEARCH, "/AX/")
        val card = start.await { start.find<SiteSearchCard>() }!!
        val field = start.await { start.views(card).filterIsInstance<SearchInputField>().firstOrNull() }!!
        val web = start.views(card).filterIsInstance<BetslipWebView>().single()

        // The examples come from the search configuration (#AX# at /searchapi/config).
        val examples = start.await { start.views(card).filterIsInstance<ExampleSearchesView>().firstOrNull() }!!
        assertEquals(listOf("Eastbury", "Championship", "Westford"), start.await { examples.searchResults.takeIf { it.size == 3 } })
        assertEquals("/searchapi/config", start.server.records().first { it.query["pd"] == "#AX#" }.path)
        // Another delivery of the examples shows them once, not twice.
        examples.populateResults()
        assertEquals(3, start.views(examples).filterIsInstance<SearchResultItem>().size)

        // Typing past the minimum length loads the search into the card's page (which draws the results).
        start.views(field).filterIsInstance<EditText>().single().setText("Eastbury")
        assertNotNull(start.await { shadowOf(web.webview).lastLoadedUrl?.takeIf { it.endsWith("#/AX/K%5EEastbury/") } })

        // The page's result tap: its sports page opens on the sports tab.
        (shadowOf(web.webview).getJavascriptInterface("androidMessageHandlers") as AndroidMessageHandlers)
            .postMessage(NativeEvent.SiteSearchNavigateToSports.eventName, "#AS#B1#")
        assertNotNull(start.await { screen.children.filterIsInstance<SportsMenuCard>().firstOrNull() })
        assertEquals(NavigationContent.SPORTS, Navigator.instance.currentContent)
        start.server.stop()
    }
}

/** The v9 variant (the sports configuration's V9 {"AX": 2}): the new header and example views, the examples from #AX#; typing searches. */
@RunWith(RobolectricTestRunner::class)
class SiteSearchV9Test {

    @Test
    fun v9ShowsTheExamplesAndTypingSearchesInTheCardsPage() {
        val start = Startup()
        start.server.register("GET", "/defaultapi/sports-configuration", { _, server ->
            val flashvars = server.json("sports-configuration.json").apply { add("V9", JsonParser.parseString("""{"AX":2}""")) }
            Endpoint.Response.json(JsonObject().apply { add("flashvars", flashvars) }.toString())
        }, "")
        start.homePage()
        start.find<MainScreen>()!!.openTab(NavigationContent.SEARCH, "/AX/")
        val card = start.await { start.find<SiteSearchCard>() }!!
        val examples = start.await { start.views(card).filterIsInstance<ExamplesSearchView>().firstOrNull() }!!
        assertEquals(listOf("Eastbury", "Championship", "Westford"), start.await { examples.searchResults.takeIf { it.size == 3 } })
        examples.rebuildResults()
        assertEquals(3, start.views(examples).filterIsInstance<SearchResultView>().size)

        val header = start.views(card).filterIsInstance<SearchHeaderView>().single()
        start.views(header).filterIsInstance<EditText>().single().setText("Eastbury")
        val web = start.views(card).filterIsInstance<BetslipWebView>().single()
        assertNotNull(start.await { shadowOf(web.webview).lastLoadedUrl?.takeIf { it.endsWith("#/AX/K%5EEastbury/") } })
        start.server.stop()
    }
}

/** A search that reaches an outcome (the page's address then carries +OC;) is kept among the recent searches for later runs. */
@RunWith(RobolectricTestRunner::class)
class RecentSiteSearchTest {

    @Test
    fun searchReachingAnOutcomeIsKeptForLaterRuns() {
        val start = Startup()
        start.homePage()
        start.find<MainScreen>()!!.openTab(NavigationContent.SEARCH, "/AX/")
        val card = start.await { start.find<SiteSearchCard>() }!!
        val field = start.await { start.views(card).filterIsInstance<SearchInputField>().firstOrNull() }!!
        val web = start.views(card).filterIsInstance<BetslipWebView>().single().also { it.reloaded() }
        start.views(field).filterIsInstance<EditText>().single().setText("Westford")
        val search = start.await { shadowOf(web.webview).lastLoadedUrl?.takeIf { it.endsWith("#/AX/K%5EWestford/") } }!!

        // The web engine finishes the outcome's page.
        shadowOf(web.webview).webViewClient.onPageFinished(web.webview, "$search+OC;E1")
        UserPreferences.flushAdditionalPreferences()
        UserPreferences.additionalPreferencesMap.clear()
        assertEquals(listOf("Westford"), UserPreferences.initializeAdditionalPreferences<SiteSearchPreferences>().searches)
        start.server.stop()
    }
}

/**
 * The site configuration from the push server (CONFIG__, stubs/data/topics): its LM (3) refuses a
 * shorter query; a publish whose EA no longer lists the user disables search (the card shows its unavailable panel).
 */
@RunWith(RobolectricTestRunner::class)
class SiteSearchConfigTest {

    @Test
    fun shortQueryIsNotSearchedAndDisabledSearchShowsTheUnavailablePanel() {
        val start = Startup().apply { networkUp(); pageSendsWebsiteConfig(); pageSendsSportsConfiguration() }
        start.await { start.find<MainScreen>() }!!.openTab(NavigationContent.SEARCH, "/AX/")
        val card = start.await { start.find<SiteSearchCard>() }!!
        val field = start.views(start.await { start.views(card).filterIsInstance<SearchInputField>().firstOrNull() }!!).filterIsInstance<EditText>().single()
        val web = shadowOf(start.views(card).filterIsInstance<BetslipWebView>().single().webview)
        assertNotNull(start.await { SearchConfig.minSearchLength.takeIf { it == 3 } })

        field.setText("Ea")
        assertNull(start.await(500) { web.lastLoadedUrl?.takeIf { it.endsWith("K%5EEa/") } })
        field.setText("Eas")
        assertNotNull(start.await { web.lastLoadedUrl?.takeIf { it.endsWith("K%5EEas/") } })

        start.server.push().update("CONFIG__", "CONFIG__", PushServer.changes("EA", "tester1"))
        assertNotNull(start.await { start.views(card).filterIsInstance<SearchEmptyStatePanel>().firstOrNull() })
        start.server.stop()
    }
}
