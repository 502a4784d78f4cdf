/*
 * Hosts the My Bets screen as a card stack: a full-width tab bar on top and, below it, one content
 * view at a time. That view is a login page, a tab wrapping the shared betslip web view, or an
 * unavailable message. Login state and the CONFIG stem's myBetsEnabled value decide which one is
 * shown. showContent is the single place that swaps content, tracked in currentContent.
 * attachWebView does one-time bridge and activity-limit setup, guarded by webViewAttached.
 * loadNavigationStack and the stem callbacks re-evaluate the content later, and resize and layout
 * hooks keep the web view and content sized to the space under the bar.
 */
package com.calbeza.mainmodule.tabs.mybets

import android.content.Context
import com.calbeza.activitylimitmodule.ActivityLimitController
import com.calbeza.activitylimitmodule.ActivityLimitDelegate
import com.calbeza.cardstack.BetslipWebView
import com.calbeza.cardstack.CardStack
import com.calbeza.cardstack.WebCard
import com.calbeza.gen6.config.UpdateDelegate
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.SportsConfiguration
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.StemListener
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.mainmodule.PageListener
import com.calbeza.mainmodule.WebViewBridgeSetup
import com.calbeza.mainmodule.tabs.Resizable
import com.calbeza.loginlib.LoginManager
import com.calbeza.gen6.util.CounterKey
import com.calbeza.gen6.util.CounterLogger
import app.theme.ThemeColors

class MyBetsCard(context: Context): CardStack(context), ViewEventListener,
    PageListener, UpdateDelegate, LoginListener,
    StemListener, Resizable, ActivityLimitDelegate {

    /**
     * Set when evaluateScript runs a callback and cleared in onAlertDismissed.
     */
    private var callbackPending    = false
    /**
     * Web view given to attachWebView; onWebViewReady clears it, after which loadNavigationStack
     * only defers to super.
     */
    private var attachedWebView    : WebViewContainer? = null
    /**
     * Stays true after the first attachWebView, so bridge handlers and activity-limit delegates
     * are registered once and /MB/ is loaded once.
     */
    private var webViewAttached    = false
    /**
     * The one content view currently shown under the tab bar; showContent detaches it before
     * adding a replacement.
     */
    private var currentContent     : ValidatedLayout? = null
    /**
     * Non-null once the CONFIG stem is held, which stops loadConfig from subscribing again;
     * onStemRemoved resets it.
     */
    private var configStem : Stem? = null
    private val mbKey              = SportsConfiguration.getPageVariant("MB")
    private val tabBar             = MyBetsPageFactory.createPage(context, mbKey)

    /**
     * Registers this card on the config holder for the myBetsEnabled value after the tab bar and
     * the base children exist.
     */
    override fun createChildren() {

        // scheduleWebViewRefresh checks the top card against this type before dismissing it.
        cardType = WebCard::class

        tabBar.percentWidth = WidthFraction.Full.value
        addFoundationView(tabBar)
        markTransparent()
        super.createChildren()

        DataRegistry.configHolder?.addDelegate(HashedValue.myBetsEnabled, this)

    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.background)
    }


    /**
     * A suspended web view gets nothing. Otherwise any WebCard on top is dismissed, the current
     * content is detached so the web view shows, and the script then runs.
     */
    override fun evaluateScript(callback: String) {
        if (webView.suspended) return
        callbackPending = true
        scheduleWebViewRefresh()
        currentContent?.detach()
        webView.evaluateScript(callback)
    }


    /**
     * Stops listening to the ready web view and drops the reference, so later loadNavigationStack
     * calls skip building a tab.
     */
    override fun onWebViewReady(webView: BetslipWebView) {
        webView.removeDelegate(this)
        attachedWebView = null
    }


    // Subscribes to the session topic, then to CONFIG to learn whether My Bets is available.
    private fun loadConfig() {

        // Already holding the CONFIG stem means the subscriptions are in place.
        if (configStem != null) return

        DataRegistry.requestHandler.subscribe(
            "S_${(CookieRepository.getInstance().getSessionIdCookie() ?: "")}"
        ) {
            // Nested so CONFIG is subscribed only once the session topic's callback fires.
            DataRegistry.requestHandler.subscribe("CONFIG") {
                configStem = DataRegistry.stemStore.getStem(it)
                // With no stem in the store, no delegate is added and configStem stays null, so a
                // later loadConfig tries again.
                val s = configStem ?: return@subscribe
                s.addDelegate(this)
                // Only the exact value "0" swaps in the unavailable message; any other value
                // leaves the current content.
                if (s.data.getString(HashedValue.myBetsEnabled) == "0") {
                    val unavailableMessage = MyBetsPageFactory.createMessage(context, mbKey)
                    showContent(unavailableMessage)
                }
            }
        }
    }


    /**
     * Re-checks the flag against the added stem's full data.
     */
    override fun onStemAdded(stem: Stem, insertStem: Stem) {
        onAttributesSet(stem, stem.data)
    }

    override fun onStemRemoved(stem: Stem) {
        stem.removeDelegate(this)
        // Lets the next loadConfig subscribe afresh.
        configStem = null
    }


    /**
     * Every call sizes and adds the web view below the bar. The first call also picks the content,
     * loads /MB/ and sets the odds format. Later calls only re-check login.
     */
    override fun attachWebView(webView: BetslipWebView) {

        webView.contentDescription = "mwv"
        attachedWebView = webView
        webView.addDelegate(this)
        markLayoutDirty()

        // With height 600 and a 50 bar, the web view gets 550.
        webView.height = height - tabBar.height
        webView.percentWidth = WidthFraction.Full.value
        addFoundationView(webView)
        webView.validate()

        if (!webViewAttached) {

            webViewAttached = true
            WebViewBridgeSetup.registerHandlers(webView)
            webView.addDelegate(ActivityLimitController.getInstance())
            ActivityLimitController.getInstance().addDelegate(this)

            // Logged in gets a MyBetsTab over the web view; logged out gets a login page whose
            // delegate is this card, so its taps reach onLoginRequested.
            val usingLoginPage = if (DataRegistry.user.isLoggedIn) {
                val tab = MyBetsTab(context)
                tab.height = webView.height
                tab.webview = webView
                showContent(tab)
                false
            } else {
                val loginPage = MyBetsPageFactory.createLoginPage(context, mbKey)
                loginPage.delegate = this
                showContent(loginPage)
                true
            }

            webView.loadHash("/MB/")
            // The odds format is pushed only after the page finishes rendering, using the user's
            // current odds format value.
            webView.afterRenderEnd {
                webView.evaluateScript(
                    "Locator.user.setOddsTypeId(${DataRegistry.user.oddsFormat.value})"
                )
            }

            // Skips the check below, so the login page just shown is not rebuilt; if login state
            // changed in between, the check below still runs.
            if (!DataRegistry.user.isLoggedIn && usingLoginPage) return
        }

        // Calls after the first one show a fresh login page whenever the user is logged out.
        if (!DataRegistry.user.isLoggedIn) {
            val loginPage = MyBetsPageFactory.createLoginPage(context, mbKey)
            loginPage.delegate = this
            showContent(loginPage)
        }
    }

    /**
     * Every path calls super exactly once. Logged out shows the login page. Logged in with a web
     * view shows the tab and starts loadConfig. Logged in without one only calls super.
     */
    override fun loadNavigationStack(whenCompleted: () -> Unit) {
        if (!DataRegistry.user.isLoggedIn) {
            val loginPage = MyBetsPageFactory.createLoginPage(context, mbKey)
            loginPage.delegate = this
            showContent(loginPage)
        } else {
            val wv = attachedWebView ?: return super.loadNavigationStack(whenCompleted)
            val tab = MyBetsTab(context)
            tab.webview = wv
            tab.height = wv.height
            showContent(tab)
            loadConfig()
        }
        super.loadNavigationStack(whenCompleted)
    }


    override fun onMessage(type: NativeEvent, message: String) {
        when (type) {
            // After each render, the CCRM offer status and platform id are passed to the page
            // through JS function names looked up in the registry.
            NativeEvent.PageRenderEnd -> {
                webView.evaluateScript(JsMethodRegistry.findMethodName(NativeCallback.SetCCRMOfferStatus) + "(${DataRegistry.user.ccrmOfferStatus})")
                webView.evaluateScript(JsMethodRegistry.findMethodName(NativeCallback.SetPlatformID) + "(${DataRegistry.user.platformId})")
            }
            else -> {}
        }
    }


    /**
     * Applies the flag, then asks for the children to be rebuilt.
     */
    override fun onUpdate(stem: Stem, updateData: AttributeSet) {
        onAttributesSet(stem, updateData)
        markNeedsCreate()
    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        // Reads the stem's stored data, not updateData, so a partial update without the flag is
        // still judged on the full state.
        if(stem.data.getString(HashedValue.myBetsEnabled) == "0") {
            val unavailableMessage = MyBetsPageFactory.createMessage(context, mbKey)
            showContent(unavailableMessage)
        } else {
            (currentContent as? MyBetsBaseView)?.detach()
        }
    }


    override fun onLoginRequested() {
        LoginManager.getInstance().showLogin()
        CounterLogger.increment(CounterKey.TappedLoginMB)
    }

    /**
     * When CONFIG still says disabled, the current content is re-shown: showContent detaches it
     * and adds it again.
     */
    override fun onAlertDismissed() {
        callbackPending = false
        val cfg = DataRegistry.stemStore.getStem("CONFIG") ?: return
        val content = currentContent ?: return
        if (cfg.data.getString(HashedValue.myBetsEnabled) == "0") {
            showContent(content)
        }
    }

    override fun onResize(inset: Float) {
        tabBar.onResize(inset)
        // Inset 0 restores the full height minus the bar. With height 600 and a 50 bar, inset 0
        // gives 550 and inset 80 gives 520.
        webView.height = if (inset == 0f) height - tabBar.height else height - inset
        // Revalidates the bar after the web view height has been set from the new inset.
        tabBar.validate()
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // Content sits directly under the bar and fills the rest; with height 600 and a 50 bar it
        // gets y 50 and height 550, replacing the full height showContent gave it.
        val content = currentContent ?: return
        content.height = height - tabBar.height
        content.y = tabBar.height
    }

    override fun loadPageData(pageData: String) {
        // Paths inside My Bets stay here. Others lose every "#" and then turn "/" into "#", so
        // "#/IP/" becomes "#IP#".
        if (!pageData.contains("/MB/")) {
            Navigator.navigateTo(pageData.replace("#", "").replace("/", "#"))
        }
    }


    override fun dismiss() {
        markLayoutDirty()
        // A tab-bar tap that closes a top card is counted; with no card to close, the web view
        // scrolls back to the top.
        if (scheduleTopCardDismiss()) {
            CounterLogger.increment(CounterKey.CloseCardByTappingTabBar)
        } else {
            attachedWebView?.let { it.scrollToOffset(0) }
        }
    }

    private fun showContent(content: ValidatedLayout) {
        currentContent?.detach()
        // Kept out of automatic layout; onLayoutRequested places it under the bar.
        content.includeInLayout = false
        currentContent = content
        content.percentWidth = WidthFraction.Full.value
        content.height = height
        addFoundationView(content)
        markLayoutDirty()
        markNeedsCreate()
        content.invalidateGraphics()
        content.markLayoutDirty()
    }

    private fun scheduleWebViewRefresh() {
        // Only a WebCard on top is dismissed, followed by a scroll to the top half a second later.
        if (topCard !is WebCard) return
        scheduleTopCardDismiss()
        after(0.5f) { webView.scrollToOffset(0) }
    }


    /**
     * These delegate to ViewEventListener by name; Kotlin needs the super<> form when more than
     * one supertype supplies the member.
     */
    override fun onCleared() { super<ViewEventListener>.onCleared() }
    override fun onDestroy() { super<ViewEventListener>.onDestroy() }
    override fun onFinished() { super<ViewEventListener>.onFinished() }
    override fun onReset() { super<ViewEventListener>.onReset() }
    override fun onStatusChanged(oldStatus: String, newStatus: String) {
        super<ViewEventListener>.onStatusChanged(oldStatus, newStatus)
    }
    override fun onVisibilityChanged(visible: Boolean) {
        super<ViewEventListener>.onVisibilityChanged(visible)
    }
    override fun onData(type: NativeEvent, data: ByteArray) {
        super<ViewEventListener>.onData(type, data)
    }


    fun updateWebViewHeight() {
        webView.height = height - tabBar.height
    }

    /**
     * A detached card clears its cards first. While a top card exists, it is dismissed and the
     * check repeats every 0.35 seconds until none is left. Only then does the web view scroll to
     * the top.
     */
    fun restoreWebView() {
        when {
            parent == null -> clearCards()
            topCard != null -> {
                scheduleTopCardDismiss()
                after(0.35f) { restoreWebView() }
                return
            }
        }
        webView.scrollToOffset(0)
    }


    /**
     * Marks this card and its current content for a new layout and repaint.
     */
    override fun onLayoutReset() {
        markLayoutDirty()
        currentContent?.let {
            it.markLayoutDirty()
            it.invalidateGraphics()
        }
    }
}
