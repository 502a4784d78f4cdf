/*
 * Hosts the home page, which is a login header above the shared betslip web view. The card holds
 * that web view from attachWebView until onWebViewReady hands it on. On the first attach it loads
 * the home hash and defers the bridge and message handler setup to the validator. Events from the
 * page come back through onMessage and become calls on the weak navigation delegate, script calls
 * or shared content. webView3 is non-null only while this card holds the web view, and
 * finishCardRemoval and dismiss check it before touching scroll or the footer.
 */
package com.calbeza.mainmodule

import android.content.Context
import com.calbeza.activitylimitmodule.ActivityLimitController
import com.calbeza.activitylimitmodule.ActivityLimitDelegate
import com.calbeza.cardstack.BetslipWebView
import com.calbeza.cardstack.CardPage
import com.calbeza.cardstack.CardStack
import com.calbeza.cardstack.WebCard
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.util.CounterKey
import com.calbeza.gen6.util.CounterLogger
import com.calbeza.headermodule.LoginHeaderView
import com.calbeza.mainmodule.tabs.Resizable
import com.calbeza.sharemodule.ShareModule
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import java.lang.ref.WeakReference

class HomeCard(context: Context) : CardStack(context), ViewEventListener, PageListener, Resizable, ActivityLimitDelegate {

    /**
     * Held weakly so this card does not keep its navigation owner alive; every use goes through
     * get() and does nothing once the reference is cleared.
     */
    var delegate: WeakReference<HomeNavigationDelegate>? = null
    /**
     * Non-null only between attachWebView and onWebViewReady, which marks that this card currently
     * hosts the web view.
     */
    private var webView3: WebViewContainer? = null



    /**
     * Defaults to an empty handler, so taps do nothing unless a caller replaces it.
     */
    override var tapHandler: ((TapEvent) -> Unit)? = { }
    /**
     * Set only inside the deferred block in attachWebView, so the home hash load and handler
     * registration stop repeating once that block has run.
     */
    private var homeLoaded: Boolean = false
    /**
     * Starts from App.topInset; onResize changes it through setInsetTopHeight.
     */
    private var insetTopHeight = App.topInset
    val headerModule: LoginHeaderView = LoginHeaderView(context)

    override fun loadPageData(pageData: String) {
        // Paths starting /HO/ match the hash this card loads as home and are ignored. Other paths
        // lose any '#' and have '/' turned into '#', so /SP/1/ becomes #SP#1#.
        if (!pageData.startsWith("/HO/")) {
            Navigator.navigateTo(pageData.replace("#", "").replace("/", "#"))
        }
    }

    override fun loadNavigationStack(whenCompleted: () -> Unit) {
        // The domain and the hash fragment are captured before the stack reloads, so they can be
        // compared once it finishes.
        var currentDomain = DataRegistry.config.domain.toHostWithScheme()
        var currentHashArray = webView.url.split("#")

        super.loadNavigationStack {
            // The old fragment is reloaded and the top card hidden only when all three hold: the
            // domain changed, the old URL had a fragment, and the new fragment differs or is
            // missing.
            if ((currentDomain != DataRegistry.config.domain.toHostWithScheme()) && currentHashArray.size > 1 && (currentHashArray[1] != webView.url.split("#").getOrNull(1))) {
                webView.loadHash(currentHashArray[1])
                topCard?.onHide()
            }
            // whenCompleted runs in every case, after any hash restore.
            whenCompleted()
        }
    }

    override fun onMessage(type: NativeEvent, message: String) {
        when (type) {
            NativeEvent.PageRenderEnd -> {
                delegate?.get()?.hideLoadingIndicator()
                // Once the page has rendered, the user's CCRM offer status and platform ID are
                // passed as arguments to the page's registered JS callbacks.
                webView.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.SetCCRMOfferStatus)}(${DataRegistry.user.ccrmOfferStatus})")
                webView.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.SetPlatformID)}(${DataRegistry.user.platformId})")}
            NativeEvent.ClassificationRibbonNavigateToSports -> {
                // Turns the page's '#' separators into '/' and encodes '^' as %5E, so SP#1^2
                // becomes SP/1%5E2; the ribbon counter is also incremented.
                delegate?.get()?.navigateToSports(message.replace("#", "/").replace("^", "%5E"))
                CounterLogger.increment(CounterKey.RibbonAccessed)
            }
            NativeEvent.SpecialEventsNavigationToSports,
            NativeEvent.NavigateToSportsSplash -> {
                delegate?.get()?.navigateToSports(message.replace("#", "/").replace("^", "%5E"))
            }
            NativeEvent.NavigateFromHomeToInplay -> {
                // In-play paths only swap '#' for '/', and carets are left as they are.
                delegate?.get()?.openInPlayFromHome(message.replace("#", "/"))
            }
            NativeEvent.SpecialEventsNavigateToInPlay -> {
                delegate?.get()?.openInPlay(message.replace("#", "/"))
            }
            NativeEvent.PageBlocked -> {
                // The header is detached at once. After a 0.3 delay the loading indicator is
                // hidden and this card registers again as a web view delegate.
                headerModule.detach()
                after(0.3f) {
                    delegate?.get()?.hideLoadingIndicator()
                    webView.addDelegate(this)
                }
            }
            NativeEvent.ShareReferralCode -> {
                // Empty messages are ignored. JSON that fails to parse is traced and dropped, and
                // a null parse result also returns without sharing.
                if (message.isEmpty()) return

                val content: ShareModule.ReferAFriendShareContent = try {
                    Gson().fromJson(message, ShareModule.ReferAFriendShareContent::class.java)
                } catch (e: Exception) {
                    ErrorReporter.trace("Failed to decode ReferAFriendShareContent - ${e.message}")
                    return
                } ?: return
                ShareModule.shareContent(context, content)
            }
            else -> {}
        }
    }

    override fun attachWebView(webView: BetslipWebView) {
        // The header is added before the web view so it comes first in the foundation layout. The
        // web view starts at the full card height until onLayoutRequested subtracts the header.
        addFoundationView(headerModule)
        webView.contentDescription = "hwv"
        webView3 = webView
        webView.percentWidth = WidthFraction.Full.value
        webView.height = height
        addFoundationView(webView)
        webView.addDelegate(this@HomeCard)
        webView.notifyPather()
        markLayoutDirty()
        // homeLoaded is set only when the deferred block runs, so an attach before then loads /HO/
        // again and queues another block.
        if (!homeLoaded) {
            webView.loadHash("/HO/")
            DataRegistry.validator.invokeLater {
                homeLoaded = true

                // Bridge handlers are registered on this web view and also on the data source's
                // web view when one exists.
                WebViewBridgeSetup.registerHandlers(webView)
                DataRegistry.dataSource?.webView
                    ?.let { WebViewBridgeSetup.registerHandlers(it) }

                webView.registerMessageHandler(BinaryMessageForwarder(), NativeEvent.SportsConfig)
                webView.registerMessageHandler(WebsiteConfigMessageHandler(), NativeEvent.WebsiteConfig)
                // Activity limit callbacks move from the web view to this card, which then
                // receives onAlertDismissed.
                webView.removeDelegate(ActivityLimitController.getInstance())
                ActivityLimitController.getInstance().addDelegate(this@HomeCard)
            }
        }

    }

    override fun finishCardRemoval(card: CardPage) {
        (webView3)?.let {
            footer.isHomepage = true
            webView.setScrollY(card.returningScroll?.y)
            webView.post {
                webView.setScrollY(card.returningScroll?.y)
            }
        }
        super.finishCardRemoval(card)
    }

    override fun evaluateScript(callback: String) {
        // Scripts are dropped while the web view is suspended. Otherwise any web card on top is
        // dismissed and the quick deposit view is detached before the script is posted.
        if (!webView.suspended) {
            hideTopCardWithDelay()
            headerModule.detachQuickDepositView()

            post { webView.evaluateScript(callback) }
        }
    }

    override fun createChildren() {
        super.createChildren()
        // The foundation layout starts below the header, offset by its height.
        foundationLayout = verticalLayout(top = headerModule.height)
        footer.isHomepage = true
    }

    override fun onWebViewReady(webView: BetslipWebView) {
        // Called when the web view moves elsewhere: this card stops listening, clears webView3 and
        // tells the footer it is no longer the homepage.
        webView.removeDelegate(this)
        webView3 = null
        footer.isHomepage = false
    }

    fun refreshHeaderModule() {
        headerModule.detachQuickDepositView()
    }

    override fun onAlertDismissed() {}

    fun hideTopCardWithDelay() {
        // Only web cards are dismissed; the home web view scrolls to the top 0.5 after the dismiss
        // is scheduled.
        if (topCard is WebCard) {
            scheduleTopCardDismiss()
            after(0.5f) {
                webView.scrollToOffset(0)
            }
        }
    }

    override fun dismiss() {
        // scheduleTopCardDismiss reports whether a card was dismissed. If none was, the tap
        // scrolls the home web view to the top, but only while this card hosts it.
        val dismiss = scheduleTopCardDismiss()
        if (dismiss) {
            CounterLogger.increment(CounterKey.CloseCardByTappingTabBar)
        } else {
            webView3?.scrollToOffset(0)
        }
    }

    fun resetScroll() {
        webView.scrollToOffset(0, false)
    }

    /**
     * The foundation layout is rebuilt because the header height it is offset by can change with
     * the inset.
     */
    override fun onResize(heightIn: Float) {
        setInsetTopHeight(heightIn)
        foundationLayout = verticalLayout(top = headerModule.height)
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // The web view fills whatever height the header leaves.
        webView3?.height = height - headerModule.height
    }

    override var height: Float
        get() = super.height
        set(value) {
            // Layout is marked dirty only on a real change, so setting the same value again costs
            // nothing.
            if (super.height == value) return
            super.height = value
            markLayoutDirty()
        }

    private fun setInsetTopHeight(value: Float) {
        // Both the header and the card are marked dirty, since the header depends on the inset and
        // the card's layout depends on the header.
        if (insetTopHeight == value) return
        insetTopHeight = value
        headerModule.markLayoutDirty()
        markLayoutDirty()
    }

}
