package com.calbeza.atozmenumodule

import com.calbeza.cardstack.BetslipWebView
import com.calbeza.gen6.data.ClassificationPreferences
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.navigation.NavigationContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AtoZMenuTest {

    @Test
    fun sportsTabListsTheSportsExpandsAGroupAndOpensThePagePicked() {
        val (start, screen) = onMainScreen(NavigationContent.SPORTS, "/AS/B1/")
        // The list from #AL#: a row a sport, the group's rows inside it.
        val rows = start.await { start.views(screen).filterIsInstance<ClassificationItem>().takeIf { it.size >= 5 } }!!
        val group = start.views(screen).filterIsInstance<AtoZMenu>().single()
        start.tap(group.button)
        assertNotNull(start.await { Unit.takeIf { group.open } })

        // Picking a row of the group opens its page in the card's web view and counts the sport.
        start.tap(rows.single { it.stem?.data?.getString(HashedValue.textKey) == "US Racing" })
        val web = start.find<BetslipWebView>()!!
        assertNotNull(start.await { shadowOf(web.webview).lastLoadedUrl?.takeIf { it.endsWith("#/AS/B2/R2/") } })
        assertEquals(1, ClassificationPreferences.loadPopularClassifications()["B2R2"])
        start.server.stop()
    }
}
