/*
 * Hosts site search as a card stack: an input bar from SiteSearchController sits at the top, the
 * attached web view fills the space below it, and a results overlay from the same controller
 * covers that web view. Controller callbacks such as onSearchSubmitted feed runSearch, which sets
 * searchPending and loads a search hash; the next PageRenderEnd clears the flag, removes the
 * overlay and re-enables web view touches. webView2, currentOverlay and searchPending are shared
 * by these paths, and calls through a null webView2 or currentOverlay do nothing.
 */
package com.calbeza.mainmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.activitylimitmodule.ActivityLimitController
import com.calbeza.activitylimitmodule.ActivityLimitDelegate
import com.calbeza.cardstack.BetslipWebView
import com.calbeza.cardstack.CardStack
import com.calbeza.cardstack.WebCard
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.LayoutStyle
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.CounterKey
import com.calbeza.gen6.util.CounterLogger
import com.calbeza.mainmodule.tabs.Resizable
import com.calbeza.sitesearchmodule.SiteSearchController
import com.calbeza.sitesearchmodule.SiteSearchDelegate

class SiteSearchCard(context: Context, private val searchViewDelegate: SportsNavigator) : CardStack(context), ViewEventListener,
    Resizable, SiteSearchDelegate, PageListener, ActivityLimitDelegate {

    /**
     * Touching this lazy also creates siteSearchModule.
     */
    private val searchHeader by lazy {
        siteSearchModule.getInputBarView()
    }
    private val siteSearchUnavailable by lazy {
        siteSearchModule.getRootView()
    }

    /**
     * Receives this card as its delegate, so the onSearch callbacks below come from it.
     */
    private val siteSearchModule by lazy {
        SiteSearchController(context, this)
    }

    /**
     * Only data containing "/AX/K" navigates; for example "#/AX/K^x/" loses its "#" and then has
     * "/" turned into "#", giving "#AX#K^x#". Anything else is ignored.
     */
    override fun loadPageData(pageData: String) {
        if (pageData.contains("/AX/K")) {
            val destination = pageData.replace("#", "").replace("/", "#")
            Navigator.navigateTo(destination)
        }
    }

    /**
     * Set by onResize and cleared by onLayoutReset once the foundation layout is rebuilt.
     */
    private var foundationResetPending = false

    override fun onMessage(type: NativeEvent, message: String) {
        when (type) {
            NativeEvent.PageRenderEnd -> {

                // After runSearch, the first render end undoes what showSiteSearchOverlay did:
                // touches come back on and the overlay is removed.
                if (searchPending) {
                    webView2?.userInteractionEnabled = true
                    currentOverlay?.detach()
                    searchPending = false
                }

                // Runs on every render end, not only after searches, with the function name looked
                // up in JsMethodRegistry and the value written into the script unquoted.
                webView.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.SetCCRMOfferStatus)}(${DataRegistry.user.ccrmOfferStatus})")

                // send the platform identifier to the web
                webView.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.SetPlatformID)}(${DataRegistry.user.platformId})")

                DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Skeleton)
            }

            /* Pass the destination on with "#" turned into "/" and "^" escaped as %5E */
            NativeEvent.SiteSearchNavigateToSports -> searchViewDelegate.navigateToSports(
                message.replace("#", "/").replace("^", "%5E")
            )

            else -> {}
        }
    }


    /**
     * A new URL containing "+OC;" makes the controller save the current search text.
     */
    override fun onStatusChanged(url: String, previousURL: String) {
        if (url.contains("+OC;")) {
            siteSearchModule.saveSearchText()
        }
    }

    /**
     * Web view attached here, cleared again by onWebViewReady.
     */
    private var webView2: WebViewContainer? = null
    private var currentOverlay: LayoutContainer? = null

    /**
     * Sizes the web view to fill the space under the header and installs it as a foundation view
     * with this card as its delegate. webViewInitialized keeps handler registration, the initial
     * "/AX/" load and activity-limit wiring to the first attach only.
     */
    override fun attachWebView(webView: BetslipWebView) {

        webView.contentDescription = "ssw"
        webView2 = webView
        webView.height = height - searchHeader.height
        webView.percentWidth = WidthFraction.Full.value

        // Detaches first so the view is never added while another container still holds it.
        if (webView.parent != null) {
            webView.detach()
        }

        webView.setBackgroundColor(ThemeColors.nickel.argb)

        addFoundationView(webView)
        webView.addDelegate(this)
        webView.notifyPather()

        if (!webViewInitialized) {

            webViewInitialized = true

            WebViewBridgeSetup.registerHandlers(webView)

            webView.registerMessageHandler(InstalledPackagesHandler(webView), NativeEvent.SiteSearchIsSchemeSupported)
            webView.loadHash("/AX/")

            webView.addDelegate(ActivityLimitController.getInstance())
            ActivityLimitController.getInstance().addDelegate(this)

            webView.afterRenderEnd {
                webView.evaluateScript("Locator.user.setOddsTypeId(${DataRegistry.user.oddsFormat.value})")
            }
        }
    }

    private var searchPending = false

    /**
     * Only spaces are encoded and U+FFFC is removed; for example "  foo bar " becomes the hash
     * "/AX/K%5Efoo%20bar/". The flag is set before loading so PageRenderEnd can clear it.
     */
    fun runSearch(text: String) {
        val search = text.trim().replace("\uFFFC", "").replace(" ", "%20")
        searchPending = true
        webView2?.loadHash("/AX/K%5E${search}/")
    }

    private var webViewInitialized = false

    override fun onHistoryCleared() {
        currentOverlay?.detach()
        showSiteSearchOverlay()
    }

    /**
     * Covers the whole card with the controller's root view; includeInLayout is false so the
     * layout does not reposition it.
     */
    override fun onDismissRequested() {
        siteSearchUnavailable.height = height
        siteSearchUnavailable.percentWidth = WidthFraction.Full.value
        siteSearchUnavailable.includeInLayout = false
        appendChild(siteSearchUnavailable)
    }

    override fun onSearchSubmitted(search: String) {
        runSearch(search)
    }

    override fun onSearchTextChanged(search: String) {
        runSearch(search)
    }

    /**
     * Shows the overlay only when none is attached, because showing it also reloads the web view.
     */
    override fun onSearchFocused() {
        if (currentOverlay?.parent == null) {
            showSiteSearchOverlay()
        }
    }

    override fun onSearchClosed() {
        siteSearchUnavailable.detach()
        showSiteSearchOverlay()
    }

    override fun loadNavigationStack(whenCompleted: () -> Unit) {
        super.loadNavigationStack(whenCompleted)
        siteSearchModule.dispose()
    }

    override fun onAlertDismissed() {
        if (topCard == null) {
            showSiteSearchOverlay()
        }
    }

    /**
     * A first dismiss closes the top card and counts it; with no top card, it clears the input bar
     * if the page is scrolled to the top, otherwise it reloads.
     */
    override fun dismiss() {

        if (scheduleTopCardDismiss()) {
            CounterLogger.increment(CounterKey.CloseCardByTappingTabBar)
            return
        }

        if (webView2?.scrollIsAtTop == true) {
            siteSearchModule.clearInputBar()
        } else {
            webView2?.reload()
        }
    }

    fun fadeOutWebView() {
        if (topCard is WebCard) {
            scheduleTopCardDismiss()
            after(0.5f) {
                webView.reload()
            }
        }
    }

    /**
     * While cards remain, dismisses the top one and retries every 0.35 s until none is left; a
     * detached card clears all cards at once. Only then does it reload and refresh the input bar.
     */
    fun dismissSearch() {
        if (this.parent == null) {
            clearCards()
        } else if (topCard != null) {
            scheduleTopCardDismiss()
            after(.35f) {
                dismissSearch()
            }
            return
        }
        webView.reload()
        siteSearchModule.refreshInputBar()
    }

    /**
     * newHeight is ignored; the foundation layout is rebuilt on the next onLayoutReset.
     */
    override fun onResize(newHeight: Float) {
        siteSearchModule.resizeInputBar(height)
        foundationResetPending = true
    }

    /**
     * Drops the reference so later webView2 calls become no-ops.
     */
    override fun onWebViewReady(webView: BetslipWebView) {
        webView.removeDelegate(this)
        webView2 = null
    }

    /**
     * The header is added before the vertical layout, whose top offset is the header height.
     */
    override fun createChildren() {
        super.createChildren()
        addFoundationView(searchHeader)
        foundationLayout = verticalLayout(top = searchHeader.height)
        showSiteSearchOverlay()
    }

    /**
     * The foundation layout is rebuilt at most once per resize.
     */
    override fun onLayoutReset() {
        markLayoutDirty()
        super.onLayoutReset()
        if (foundationResetPending) {
            foundationLayout = verticalLayout(top = searchHeader.height)
            foundationResetPending = false
        }
    }

    /**
     * For a card 700 tall with a 70-tall header, the overlay and web view get height 630 and the
     * overlay sits at y = 70.
     */
    override fun onLayoutRequested() {
        super.onLayoutRequested()
        currentOverlay?.height = height - searchHeader.height
        searchHeader.percentWidth = WidthFraction.Full.value
        webView2?.height = height - searchHeader.height
        currentOverlay?.y = searchHeader.height
    }

    override fun evaluateScript(callback: String) {
        // Does nothing while the web view is suspended; otherwise fades the overlay from 1 to 0
        // over 0.2 s, then removes it and restores touches, and posts the script to run later.
        if (!webView.suspended) {
            fadeOutWebView()
            tween(from = { 1f }, to = { 0f }, duration = .2f, setter = {
                currentOverlay?.alpha = it
            }).onComplete {
                webView2?.userInteractionEnabled = true
                currentOverlay?.detach()
            }
            post {
                webView.evaluateScript(callback)
            }
        }
    }

    /**
     * Reloads the web view and swaps in the controller's results view, blocking web view touches
     * until a search render end or the fade in evaluateScript restores them. postLayout keeps the
     * overlay height matched to the card.
     */
    private fun showSiteSearchOverlay() {
        webView2?.reload()
        currentOverlay?.detach()
        currentOverlay = siteSearchModule.getOrCreateResultsView()
        currentOverlay?.apply {
            webView2?.userInteractionEnabled = false
            percentWidth = WidthFraction.Full.value
            includeInLayout = false
            y = searchHeader.height
            postLayout = {
                currentOverlay?.height = this@SiteSearchCard.height - searchHeader.height
            }
            this@SiteSearchCard.appendChild(this)
        }
    }
}
