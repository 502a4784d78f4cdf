/*
 * Runs a card stack whose foundation view is an A-Z menu that shares the sports web view. A page
 * route either opens in the menu or is rewritten for the Navigator. The web view is attached to
 * the menu on each call, while bridge handlers and activity-limit delegates are registered only
 * once. Scripts evaluated through this card first dismiss a web card on top and reload the web
 * view. Menu open and close state is tracked in companion flags shared by all instances.
 */
package com.calbeza.mainmodule

import android.content.Context
import com.calbeza.activitylimitmodule.ActivityLimitController
import com.calbeza.activitylimitmodule.ActivityLimitDelegate
import com.calbeza.atozmenumodule.AtoZMenuView3
import com.calbeza.cardstack.BetslipWebView
import com.calbeza.cardstack.CardStack
import com.calbeza.cardstack.WebCard
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.util.CounterKey
import com.calbeza.gen6.util.CounterLogger
import com.calbeza.mainmodule.tabs.Resizable
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

/**
 * Card stack hosting the A-Z menu and the sports [BetslipWebView].
 */
class SportsMenuCard(context: Context) : CardStack(context), ViewEventListener, PageListener, Resizable, ActivityLimitDelegate, CardSwipeListener {

    /**
     * Guards the one-time handler and delegate registration in attachWebView.
     */
    private var webViewInitialised = false
    private val atoZMenu = AtoZMenuView3(context)

    // Cached height, initialised from `App.heightDp`
    override var height: Float = App.heightDp
        set(value) {
            // The menu is resized before the stack so both keep the same height.
            atoZMenu.height = value
            super.height = value
            field = value
        }

    /**
     * Load a webview with the provided page data
     *
     * @param pageData
     */
    override fun loadPageData(pageData: String) {
        // Routes containing /AS/ or /AVR/ open in the A-Z menu. Any other route has its "#"
        // removed and each "/" turned into "#", so "#/a/b" becomes "#a#b".
        if (pageData.contains("/AS/") || pageData.contains("/AVR/")) {
            clearCards()
            atoZMenu.openPageData(pageData.replace("#", ""))
            if (pageData.contains("%5E")) {
                // The hash is loaded only after the menu's page finishes rendering.
                webView.afterRenderEnd {
                    webView.loadHash(pageData)
                }
            }
        } else Navigator.navigateTo(
            pageData
                .replace("#", "")
                .replace("/", "#")
        )
    }

    override fun dismiss() {
        // Does nothing when the top card reports it is ready.
        if (topCard?.isReady == true) return
        // If no top card dismissal can be scheduled, the menu's web view is closed instead. A
        // scheduled dismissal is counted as a tab-bar close.
        if (!scheduleTopCardDismiss())
            atoZMenu.closeWebView()
        else {
            CounterLogger.increment(CounterKey.CloseCardByTappingTabBar)
        }
    }

    override fun onAlertDismissed() {
        atoZMenu.expandMenu()
    }

    override fun onSwipe(direction: CardStack.NavigationDirection) {
        // Swipes made while fromBackButton is set add no card event.
        if (!fromBackButton)
            addCardEvent(direction)
    }

    override fun createChildren() {
        super.createChildren()
        addFoundationView(atoZMenu)
        atoZMenu.sportsViewDelegate = this
    }

    override fun onResize(height: Float) {
    }

    override fun onWebViewReady(webView: BetslipWebView) {
        webView.addDelegate(this)
        // Delegation is added here before the menu detaches the web view.
        atoZMenu.detachWebView()

    }

    override fun attachWebView(webView: BetslipWebView) {
        atoZMenu.attachWebView(webView)
        webView.contentDescription = "swv"
        webView.setBackgroundColor(ThemeColors.dusk.argb)
        webView.addDelegate(this)

        // Everything below runs only on the first attach, even if the web view is attached again
        // later.
        if (!webViewInitialised) {
            webViewInitialised = true

            WebViewBridgeSetup.registerHandlers(webView)
            webView.addDelegate(ActivityLimitController.getInstance())
            ActivityLimitController.getInstance().addDelegate(this)

            webView.afterRenderEnd {
                // The user's odds format is sent to the page only once it has rendered.
                webView.evaluateScript("Locator.user.setOddsTypeId(" + DataRegistry.user.oddsFormat.value + ")")
            }

        }
    }

    override fun onMessage(type: NativeEvent, message: String) {
        when (type) {
            // After each page render, the CCRM offer status and the platform ID are pushed to the
            // JS method names looked up in the registry.
            NativeEvent.PageRenderEnd -> {
                webView.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.SetCCRMOfferStatus)}(${DataRegistry.user.ccrmOfferStatus})")
                webView.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.SetPlatformID)}(${DataRegistry.user.platformId})")
            }
            else -> {}
        }
    }

    override fun evaluateScript(callback: String) {
        // A suspended web view gets no script and no refresh.
        if (!webView.suspended) {
            refreshWebViewAfterDelay()
            // Posting defers the script to a later UI pass, after the dismissal scheduled above.
            post { webView.evaluateScript(callback) }
            if (topCard == null)
                atoZMenu.hideMenu()
        }
    }

    private fun refreshWebViewAfterDelay() {
        // Only a WebCard on top is dismissed and followed by a web view reload 0.5 seconds later.
        if (topCard is WebCard) {
            scheduleTopCardDismiss()
            after(0.5f) {
                webView.reload()
            }
        }
    }

    override fun loadNavigationStack(whenCompleted: () -> Unit) {
        // The menu is refreshed only while the web view is attached to a parent.
        if (webView.parent != null) atoZMenu.refresh()
        super<CardStack>.loadNavigationStack(whenCompleted)
    }

    override fun onCardRefreshed() {
        // If the menu was left open and its close was not already recorded, an AtoZMenuClose card
        // event is added. Both flags are then reset on every refresh.
        if (!atoZMenuCloseHandled && atoZMenuOpen) {
            addCardEvent(CardStack.NavigationDirection.AtoZMenuClose)
        }
        atoZMenuCloseHandled = false
        atoZMenuOpen = false
        super.onCardRefreshed()
    }

    /**
     * Make the a-z menu show on the screen
     */
    fun showAtoZMenu() {
        var placeHolder: AtoZMenuView3? = null

        // If this card is not attached then add a placeholder a-z menu and hide the current one.
        if (parent == null) {
            val menu = AtoZMenuView3(context)
            App.addObserver(this) { app ->
                menu.width = app.usableWidth
                menu.height = app.heightDp - app.topInset - app.leftInset
            }
            appendChild(menu)
            placeHolder = menu
            atoZMenu.visible = false
        }
        clearCards()
        atoZMenu.closeWebView()
        atoZMenu.reset(true)
        atoZMenu.reset(true)

        // After a delay display the a-z menu.
        after(0.5f) {
            atoZMenu.visible = true
            placeHolder?.detach()
        }
    }

    /**
     * These flags are static, so every SportsMenuCard instance reads and writes the same values.
     */
    companion object {
        var atoZMenuPending = false
        var atoZMenuCloseHandled = false
        var atoZMenuOpen = false
    }

}
