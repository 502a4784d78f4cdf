package com.calbeza.favouriteslib

import com.calbeza.betslipmodule.ScriptRecordingWebView
import com.calbeza.betslipmodule.calls
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.mainmodule.HomeCard
import com.calbeza.mainmodule.SportsMenuCard
import com.calbeza.pushnotificationslib.post
import com.calbeza.pushnotificationslib.registerCallback
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.mainScreen
import com.calbeza.startupmodule.reloaded
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class FavouritesManagerTest {

    @Test
    fun favouritesChangedOnOnePageAreStoredAndReachEveryPage() {
        val start = Startup()
        val screen = start.mainScreen()
        val home = start.find<HomeCard>()!!.webView
        screen.openTab(NavigationContent.SPORTS, "/AS/B1/")
        val sports = start.await { start.find<SportsMenuCard>()?.webView }!!
        // Each page reloads once its web view is built; then its script registers its callback.
        listOf(home, sports).forEach { page ->
            assertNotNull(start.await { Unit.takeIf { page.reloaded() } })
            page.registerCallback(NativeCallback.FavouritesUpdate.callbackName)
        }
        // A favourite changed on the sports page: stored, sent to it at once, and to the home page
        // (suspended behind the sports tab) when its tab shows again.
        sports.post(NativeEvent.FavouritesChanged, """{"type":"ipfi","faves":["E101~1","E102~1"]}""")
        val sent = "${NativeCallback.FavouritesUpdate.callbackName}('{\"type\":\"ipfi\",\"faves\":[\"E101~1\",\"E102~1\"]}')"
        assertNotNull(start.await { sports.calls(NativeCallback.FavouritesUpdate).takeIf { sent in it } })
        assertTrue(sent !in home.calls(NativeCallback.FavouritesUpdate))
        screen.openTab(NavigationContent.HOME, "/HO/")
        assertNotNull(start.await { home.calls(NativeCallback.FavouritesUpdate).takeIf { sent in it } })
        assertEquals("[E101~1, E102~1]", UserPreferences.userPrefs?.getString(StringPreferenceKey.FAVOURITED_FIXTRUE.value, null))
        start.server.stop()
    }
}
