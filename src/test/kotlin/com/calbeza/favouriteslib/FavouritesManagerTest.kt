package com.calbeza.favouriteslib

import android.webkit.WebView
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.ui.AndroidMessageHandlers
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.mainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavouritesManagerTest {

    @Test
    fun favouritesChangedOnOnePageAreStoredAndReachEveryPage() {
        val start = Startup()
        val screen = start.mainScreen()
        val home = start.find<WebView>()!!
        screen.openTab(NavigationContent.SPORTS, "/AS/B1/")
        val sports = start.await { start.find<WebView>()?.takeIf { it !== home } }!!
        // What the pages' scripts post: their callback registration, then a favourite changed on the home page.
        fun post(page: WebView, event: NativeEvent, message: String) =
            (shadowOf(page).getJavascriptInterface("androidMessageHandlers") as AndroidMessageHandlers).postMessage(event.eventName, message)
        val update = NativeCallback.FavouritesUpdate.callbackName
        listOf(home, sports).forEach { post(it, NativeEvent.CallbackRegistration, update) }
        post(home, NativeEvent.FavouritesChanged, """{"type":"ipfi","faves":["E101~1","E102~1"]}""")

        val sent = "$update('{\"type\":\"ipfi\",\"faves\":[\"E101~1\",\"E102~1\"]}')"
        listOf(home, sports).forEach { page -> assertNotNull(start.await { shadowOf(page).lastEvaluatedJavascript.takeIf { it == sent } }) }
        assertEquals("[E101~1, E102~1]", UserPreferences.userPrefs?.getString(StringPreferenceKey.FAVOURITED_FIXTRUE.value, null))
        start.server.stop()
    }
}
