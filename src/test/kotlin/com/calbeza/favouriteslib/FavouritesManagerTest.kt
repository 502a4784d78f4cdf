package com.calbeza.favouriteslib

import android.app.Application
import android.os.Looper
import com.calbeza.gen6.ui.AndroidMessageHandlers
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.mainmodule.BridgeMessageHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FavouritesManagerTest {

    @Test
    fun favouritesChangedOnOnePageAreStoredAndReachEveryPage() {
        val app = RuntimeEnvironment.getApplication()
        UserPreferences.initialize(app)
        // Two pages joined the way WebViewBridgeSetup joins every web view.
        val pages = List(2) { WebViewContainer(app).also { it.onAttachedToParent(); it.suspended = false } }
        pages.forEach {
            it.registerMessageHandler(BridgeMessageHandler(it), NativeEvent.CallbackRegistration)
            FavouritesManager.getInstance().addWebView(it)
        }
        fun send(page: WebViewContainer, event: NativeEvent, message: String) {
            (shadowOf(page.webview).getJavascriptInterface("androidMessageHandlers") as AndroidMessageHandlers)
                .postMessage(event.eventName, message)
            repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
        }
        val update = NativeCallback.FavouritesUpdate.callbackName
        pages.forEach { send(it, NativeEvent.CallbackRegistration, update) }

        send(pages[0], NativeEvent.FavouritesChanged, """{"type":"ipfi","faves":["E101~1","E102~1"]}""")

        assertEquals("[E101~1, E102~1]", UserPreferences.userPrefs?.getString(StringPreferenceKey.FAVOURITED_FIXTRUE.value, null))
        pages.forEach {
            assertEquals("$update('{\"type\":\"ipfi\",\"faves\":[\"E101~1\",\"E102~1\"]}')", shadowOf(it.webview).lastEvaluatedJavascript)
        }
    }
}
