package com.calbeza.pushnotificationslib

import com.calbeza.gen6.ui.AndroidMessageHandlers
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.mainmodule.HomeCard
import com.calbeza.mainmodule.MainScreen
import com.calbeza.startupmodule.Startup
import com.calbeza.tabbarmodule.TabBar
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import java.net.URL

/**
 * The launched app's main screen with its home page, joined as SplashView joins it (a child of the
 * activity's layout; the splash does not hand over under the test yet); the home page's script part
 * played: it posts the sports configuration it loaded, then its render end.
 */
internal fun Startup.homePage(): WebViewContainer {
    val screen = MainScreen(activity)
    LayoutContainer(activity).also { activity.setContentView(it) }.appendChild(screen)
    val home = await { screen.children.firstOrNull { it is HomeCard } as HomeCard? }!!
    home.webView.post(NativeEvent.SportsConfig, URL("${server.httpUrl()}/defaultapi/sports-configuration").readText())
    home.webView.post(NativeEvent.PageRenderEnd, "")
    assertNotNull(await(15_000) { screen.children.firstOrNull { it is TabBar } })
    return home.webView
}

/** What the page's script posts to the app's message handlers. */
internal fun WebViewContainer.post(event: NativeEvent, message: String) =
    (shadowOf(webview).getJavascriptInterface("androidMessageHandlers") as AndroidMessageHandlers)
        .postMessage(event.eventName, message)

/** The page registers one of its nativeAppCallBacks, as its script does on load. */
internal fun WebViewContainer.registerCallback(callback: String) = post(NativeEvent.CallbackRegistration, callback)

internal val WebViewContainer.lastScript: String? get() = shadowOf(webview).lastEvaluatedJavascript
