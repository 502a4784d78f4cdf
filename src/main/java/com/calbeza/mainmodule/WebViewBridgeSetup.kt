/*
 * Wires a WebViewContainer into the native side. registerHandlers binds one JsMessageReceiver per
 * NativeEvent, so page messages of each kind reach their matching handler. It then hands the same
 * webview to the push, favourites, Twilio and GeoComplyHolder components.
 */
package com.calbeza.mainmodule

import com.calbeza.favouriteslib.FavouritesManager
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.overviewstatsmodule.SortOrderChangedHandler
import com.calbeza.pushnotificationslib.SubscriptionsHolder
import com.calbeza.sportsbook.App
import com.calbeza.sportsbook.locale.mainmodule.GeoComplyHolder
import com.calbeza.twiliomodule.TwilioBridge
import com.google.gson.Gson

/**
 * Sets up message handlers on WebViewContainer for JS-native bridge communication
 */
object WebViewBridgeSetup {

    val gson = Gson()

    /**
     * Registers all JsMessageReceiver handlers on the given WebView
     */
    fun registerHandlers(webView: WebViewContainer) {
        // Each event kind gets a fresh handler instance, and the handlers that take a webview
        // receive this same one.
        webView.registerMessageHandler(CancelSubscribeHandler(), NativeEvent.PullDataProcessorCancelSubscribe)
        webView.registerMessageHandler(SubscribeHandler(webView), NativeEvent.PullDataProcessorSubscribe)
        webView.registerMessageHandler(BridgeMessageHandler(webView), NativeEvent.CallbackRegistration)
        webView.registerMessageHandler(WebMessageRouter(), NativeEvent.OpenExternalCard)
        webView.registerMessageHandler(LogoutMessageHandler(), NativeEvent.LaunchLogin)
        webView.registerMessageHandler(QuickDepositHandler(webView), NativeEvent.LaunchQuickDeposit)
        webView.registerMessageHandler(BalanceSubscriber(webView), NativeEvent.BalanceChanged)
        webView.registerMessageHandler(UrlMessageHandler(), NativeEvent.RenderMembersNotification)
        webView.registerMessageHandler(WebViewUpdateLogger(), NativeEvent.AppConsoleModuleSetProperty)
        webView.registerMessageHandler(WatchPropertyHandler(webView), NativeEvent.AppConsoleModuleWatchProperty)
        webView.registerMessageHandler(HapticMessageHandler(webView), NativeEvent.AppConsoleModuleHaptic)
        webView.registerMessageHandler(SortOrderChangedHandler(), NativeEvent.SortOrderChanged)
        webView.registerMessageHandler(LoaderMessageHandler(webView), NativeEvent.LoaderRequest)

        // The web push bridge needs an activity, so it is added only when one is current; the
        // other attachments run either way.
        App.currentActivity?.let { ctx ->
            SubscriptionsHolder.PushDelegateHub.instance.addDelegate(SubscriptionsHolder.WebPushBridge(ctx, webView))
        }
        // GeoComplyHolder receives the webview twice, first through onWebView here and last
        // through attachWebView.
        GeoComplyHolder.onWebView(webView)
        FavouritesManager.getInstance().addWebView(webView)
        // Constructed with the webview, with no reference kept here.
        PushSubscriptions(webView)
        PrivatePushBridge(webView)
        TwilioBridge.instance.addWebview(webView)
        GeoComplyHolder.attachWebView(webView)
    }
}
