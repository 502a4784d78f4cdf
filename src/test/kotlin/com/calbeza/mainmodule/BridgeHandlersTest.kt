package com.calbeza.mainmodule

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.calbeza.gen6.ui.AndroidMessageHandlers
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.WebViewContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The framework's Application, not the app's own, so that the app's start does not run beside the test.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BridgeHandlersTest {

    @Test
    fun pageMessagesReachHandlersAndWatchedPropertyReachesPage() {
        val container = WebViewContainer(RuntimeEnvironment.getApplication())
        container.onAttachedToParent()
        // Shown as the top card, so scripts reach the page instead of waiting in the queue.
        container.suspended = false
        // The handlers WebViewBridgeSetup registers for callbacks and app-console properties.
        container.registerMessageHandler(BridgeMessageHandler(container), NativeEvent.CallbackRegistration)
        container.registerMessageHandler(WebViewUpdateLogger(), NativeEvent.AppConsoleModuleSetProperty)
        container.registerMessageHandler(WatchPropertyHandler(container), NativeEvent.AppConsoleModuleWatchProperty)
        val page = shadowOf(container.webview)
        val bridge = page.getJavascriptInterface("androidMessageHandlers") as AndroidMessageHandlers
        fun send(event: NativeEvent, message: String) {
            bridge.postMessage(event.eventName, message)
            repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
        }

        send(NativeEvent.CallbackRegistration, "nativeAppCallBacks[\"ns_appconsolemodule_app.watchedPropertyChanged\"]")
        send(NativeEvent.AppConsoleModuleWatchProperty, "oddsType")
        send(NativeEvent.AppConsoleModuleSetProperty, "oddsType=2")

        assertEquals(
            "nativeAppCallBacks[\"ns_appconsolemodule_app.watchedPropertyChanged\"](\"oddsType\", \"2\")",
            page.lastEvaluatedJavascript
        )
    }

    @Test
    fun callToAPageMethodWaitsUntilThePageMarksItAvailable() {
        val container = WebViewContainer(RuntimeEnvironment.getApplication())
        container.onAttachedToParent()
        container.suspended = false
        container.registerMessageHandler(BridgeMessageHandler(container), NativeEvent.CallbackRegistration)
        val page = shadowOf(container.webview)
        val method = NativeCallback.RefreshHandler.callbackName

        container.evaluateScript("$method()")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(page.lastEvaluatedJavascript)

        (page.getJavascriptInterface("androidMessageHandlers") as AndroidMessageHandlers)
            .postMessage(NativeEvent.CallbackRegistration.eventName, method)
        repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
        assertEquals("$method()", page.lastEvaluatedJavascript)
    }
}
