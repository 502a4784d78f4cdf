package com.calbeza.pushnotificationslib

import com.calbeza.gen6.ui.AndroidMessageHandlers
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.mainmodule.HomeCard
import com.calbeza.mainmodule.pageLoads
import com.calbeza.startupmodule.Startup
import com.calbeza.tabbarmodule.TabBar
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf

/**
 * The launched app on its main screen (the network up, the home page's script part played: it posts
 * the sports configuration, then its render end); the home card's page, reloaded as the app asked.
 */
internal fun Startup.homePage(): WebViewContainer {
    networkUp()
    pageSendsSportsConfiguration()
    assertNotNull(await(15_000) { find<TabBar>() })
    return await { find<HomeCard>() }!!.webView.also { it.reloaded() }
}

/** The web engine's part of the reloads the app asked for (Robolectric's WebView only counts them): the page starts and finishes again. */
internal fun WebViewContainer.reloaded() {
    if (shadowOf(webview).reloadInvocations > 0) pageLoads(url)
}

/** What the page's script posts to the app's message handlers. */
internal fun WebViewContainer.post(event: NativeEvent, message: String) =
    (shadowOf(webview).getJavascriptInterface("androidMessageHandlers") as AndroidMessageHandlers)
        .postMessage(event.eventName, message)

/** The page registers one of its nativeAppCallBacks, as its script does on load. */
internal fun WebViewContainer.registerCallback(callback: String) = post(NativeEvent.CallbackRegistration, callback)

internal val WebViewContainer.lastScript: String? get() = shadowOf(webview).lastEvaluatedJavascript
