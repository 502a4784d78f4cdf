/*
 * Hosts the A–Z classification list above a web view passed in from outside and shows the chosen
 * page in that web view. The list reports page requests, topic selections and swipes through
 * AtoZMenuCallback. A page request rewrites the key into a hash, loads it and places a fresh web
 * panel over the web view. attachWebView must supply the web view first, because every web call is
 * skipped while it is null. A companion stack of selected items shared by all instances drives
 * back navigation.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import com.calbeza.applicationpreferences.HintPreferences
import com.calbeza.cardstack.BetslipWebView
import com.calbeza.cardstack.CardStack
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.LayoutStyle
import com.calbeza.gen6.data.SportsConfiguration
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.LayoutProperties
import com.calbeza.gen6.ui.LayoutSpec
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.percentWidthSizer
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.mainmodule.CardSwipeListener
import com.calbeza.mainmodule.SportsMenuCard
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

/** The card stack's name for the A–Z menu card (its back step closes the menu). */
typealias AtoZMenuModule = AtoZMenuView3

class AtoZMenuView3(context: Context) : LayoutContainer(context), ViewEventListener, AtoZMenuCallback {

    private val atoZList = AtoZMenuView2(context)
    private var currentWebPanel: WebViewCard? = null
    private var webView: BetslipWebView? = null

    var sportsViewDelegate: CardSwipeListener? = null

    private fun openPage(pageKey: String) {
        webView?.clearContent()
        // Hash separators become slashes and carets are percent-encoded, so a key such as a#b^c
        // becomes a/b%5Ec.
        val formattedKey = pageKey.replace("#", "/").replace("^", "%5E")
        webView?.loadHash(formattedKey)
        addWebPanel(DataRegistry.config.domain.toHostWithScheme() + "#$formattedKey")
        DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.AtoZ)
    }

    override fun createChildren() {
        layout = LayoutSpec(NoOpViewConsumer, LayoutProperties(), percentWidthSizer)
        percentWidth = WidthFraction.Full.value

        // Classifications are copied into an insertion-ordered map only when the validator is
        // ready; otherwise the list keeps what it has until refresh runs.
        if (DataRegistry.validator.isReady()) {
            atoZList.popularClassifications = LinkedHashMap(SportsConfiguration.getFrequentClassifications())
        }

        atoZList.percentWidth = WidthFraction.Full.value
        atoZList.delegate = this
        atoZList.height = height

        appendChild(atoZList)

        DataRegistry.dataSource?.clearBets()
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // The web panel is excluded from layout, so its width is synced by hand, and the web view
        // is aligned using the same top inset plus 80 offset that addWebPanel uses.
        currentWebPanel?.width = width
        webView?.let {
            ValidatedLayout.alignOps.alignYToBottom(this, it, App.topInset + 80)
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.iron)
    }

    private fun addWebPanel(url: String = "") {
        // Any earlier panel is detached first, so at most one panel created here stays attached.
        currentWebPanel?.detach()
        val panel = WebViewCard(context)
        panel.setTargetURL(url)

        currentWebPanel = panel

        // Worked example: a top inset of 24 and a height of 800 give an inset of 104, so the panel
        // sits at y 104 with height 696, and the web view gets the same height.
        App.addObserver(this) {
            var insetScaled = (it.topInset + 80f)
            panel.height = height - insetScaled
            panel.y = insetScaled
            webView?.height = height - insetScaled
        }

        panel.webview = webView
        panel.includeInLayout = false
        // Index 1 places the panel just after the web view, which attachWebView inserts at index
        // 0.
        insertChild(panel, 1)
    }

    override fun onMessage(event: NativeEvent, message: String) {
        if (event == NativeEvent.PageRenderPreLoad) {
            atoZList.saveUnderlyingKeys()
        } else if (event == NativeEvent.PageRenderEnd) {
            DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.AtoZ)
        }
    }

    override fun onPageRequested(pageData: String) {
        openPage(pageData)
        UserPreferences.initializeAdditionalPreferences<HintPreferences>().also {
            // The hint flag is cleared before the delayed popup runs, so the bubble appears at
            // most once per stored preference.
            if (it.showTopHint) {
                it.showTopHint = false
                after(0.65f) {
                    val bubble = SpeechBubbleView(context)
                    bubble.x = 10f
                    // The bubble sits seven units above the list's bottom edge, so it overlaps the
                    // list slightly.
                    bubble.y = atoZList.y + atoZList.height - 7f
                    PopupManager.addPopup(bubble)
                }
            }
        }
    }

    fun attachWebView(view: BetslipWebView) {
        visible = true
        webView = view
        view.addDelegate(this)
        view.percentWidth = WidthFraction.Full.value
        // The view is removed from any previous parent before it is inserted at index 0, beneath
        // the web panel.
        view.detach()
        insertChild(view, 0)

        // An empty URL means nothing has loaded yet, so a default page opens.
        if (view.currentURL == "") {
            openPage("#AS#B1")
        }
    }

    fun detachWebView() {
        visible = false
        webView?.removeDelegate(this)
        webView = null
    }

    fun openPageData(pageData: String) {
        // Only input with at least three slash-separated parts does anything; for x/y/B12 the hash
        // is B12, and id 12 is selected once the validator is ready.
        val split = pageData.split("/")
        if (split.size > 2) {
            val hash = split[2]
            atoZList.noAnimation = true
            DataRegistry.validator.whenReady {
                selection.selectId(hash.replace("B", ""))
                DataRegistry.dataSource?.dismiss()
            }
        }
    }

    fun expandMenu() {
        if (atoZList.contracted) return
        atoZList.visible = true
        tween(atoZList::setAlpha, ZeroAlphaStart, OneAlphaEnd, 0.2f)
    }

    private object ZeroAlphaStart : (() -> Float) {
        override fun invoke(): Float = 0f
    }

    private object OneAlphaEnd : (() -> Float) {
        override fun invoke(): Float = 1f
    }

    /**
     * Shows the list again in full: a contracted list expands, and the list fades in when animated.
     */
    fun reset(animated: Boolean) {
        if (atoZList.contracted) atoZList.animateExpand()
        atoZList.visible = true
        if (animated) tween(atoZList::setAlpha, ZeroAlphaStart, OneAlphaEnd, 0.2f) else atoZList.alpha = 1f
    }

    fun hideMenu() {
        webView?.let {
            // This return leaves hideMenu itself, so when the list is contracted the web view also
            // stays where it is.
            if (atoZList.contracted) return
            // Visibility is turned off only after the fade-out completes, so the list stays
            // visible while it fades.
            tween(atoZList::setAlpha, OneAlphaStart, ZeroAlphaEnd, 0.2f).onComplete {
                atoZList.visible = false
            }

            it.y = App.topInset
            it.height = height - it.y
        }
    }

    private object OneAlphaStart : (() -> Float) {
        override fun invoke(): Float = 1f
    }

    private object ZeroAlphaEnd : (() -> Float) {
        override fun invoke(): Float = 0f
    }

    override fun onTopicSelected(topicList: String) {
        webView?.sendPreloadSubscriptions(topicList)
    }

    override fun onSwipe(direction: CardStack.NavigationDirection) {
        sportsViewDelegate?.onSwipe(direction)
    }

    fun refresh() {
        atoZList.subscribeToTopics()
        addWebPanel()
        if (DataRegistry.validator.isReady()) {
            atoZList.popularClassifications = LinkedHashMap(SportsConfiguration.getFrequentClassifications())
            atoZList.favouriteClassifications = SportsConfiguration.getExcludedPages()
        }
    }

    fun closeWebView(preserveBetslip: Boolean = false) {
        // This is true only when a web view exists and is scrolled below its top; in that case its
        // content is cleared unless preserveBetslip is set.
        val hadScroll = webView?.let { it.scrollOffset.y > 0f } == true
        if (hadScroll && !preserveBetslip) {
            webView?.clearContent()
        }
        atoZList.collapseActiveItem()
        DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.AtoZ)
    }

    companion object {
        /**
         * Shared by all instances. Items stack in the order added, and navigateBack works on the most
         * recent.
         */
        private var allItems = ArrayList<ClassificationItem>()

        fun addItem(classificationItem: ClassificationItem) {
            allItems.add(classificationItem)
        }

        /**
         * Marks the close as handled, then toggles the most recent item and pops it; with no
         * items, only the flag is set.
         */
        fun navigateBack() {
            SportsMenuCard.atoZMenuCloseHandled = true

            allItems.lastOrNull()?.toggleSelection()

            if (allItems.isNotEmpty()) {
                allItems.removeAt(allItems.lastIndex)
            }
        }
    }

    private object NoOpViewConsumer : (LayoutContainer) -> Unit {
        override fun invoke(p1: LayoutContainer) {}
    }
}
