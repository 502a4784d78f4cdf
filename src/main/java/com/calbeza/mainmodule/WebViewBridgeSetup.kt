package com.calbeza.mainmodule

import com.calbeza.favouriteslib.FavouritesManager
import com.calbeza.gen6.ui.BridgeKey
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.pushnotificationslib.SubscriptionsHolder
import com.calbeza.sportsbook.App
import com.calbeza.sportsbook.locale.mainmodule.GeoComplyHolder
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
        webView.registerMessageHandler(CancelSubscribeHandler(), BridgeKey.PullDataProcessorCancelSubscribe)
        webView.registerMessageHandler(SubscribeHandler(webView), BridgeKey.PullDataProcessorSubscribe)
        webView.registerMessageHandler(BridgeMessageHandler(webView), BridgeKey.CallbackRegistration)
        webView.registerMessageHandler(WebMessageRouter(), BridgeKey.OpenExternalCard)
        webView.registerMessageHandler(LogoutMessageHandler(), BridgeKey.LaunchLogin)
        webView.registerMessageHandler(QuickDepositHandler(webView), BridgeKey.LaunchQuickDeposit)
        webView.registerMessageHandler(BalanceSubscriber(webView), BridgeKey.BalanceChanged)
        webView.registerMessageHandler(UrlMessageHandler(), BridgeKey.RenderMembersNotification)
        webView.registerMessageHandler(WebViewUpdateLogger(), BridgeKey.AppConsoleModuleSetProperty)
        webView.registerMessageHandler(WatchPropertyHandler(webView), BridgeKey.AppConsoleModuleWatchProperty)
        webView.registerMessageHandler(HapticMessageHandler(webView), BridgeKey.AppConsoleModuleHaptic)

        App.currentActivity?.let { ctx ->
            SubscriptionsHolder.Holder.instance().addDelegate(SubscriptionsHolder.WebPushBridge(ctx, webView))
        }
        GeoComplyHolder.onWebView(webView)
        FavouritesManager.getInstance().addWebView(webView)
        PushSubscriptions(webView)
        PrivatePushBridge(webView)
        GeoComplyHolder.attachWebView(webView)
    }
}
