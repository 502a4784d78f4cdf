package com.calbeza.sitesearchmodule

import android.widget.EditText
import com.calbeza.atozmenumodule.onMainScreen
import com.calbeza.cardstack.BetslipWebView
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.AndroidMessageHandlers
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.mainmodule.SiteSearchCard
import com.calbeza.mainmodule.SportsMenuCard
import com.calbeza.sitesearchmodule.legacy.SearchInputField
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
        val (start, screen) = onMainScreen(NavigationContent.SEARCH, "/AX/")
        val card = start.await { start.find<SiteSearchCard>() }!!
        val field = start.await { start.views(card).filterIsInstance<SearchInputField>().firstOrNull() }!!
        val web = start.views(card).filterIsInstance<BetslipWebView>().single()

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
