/*
 * Runs a racing card in a card stack: a web view shows the race pages, a switcher panel sits over
 * it, and some pages also get a racing nav bar placed in the card's parent. initSwitcher builds
 * the panel and subscribes to a key derived from initPageData. When data arrives, it either fills
 * the panel alone or also builds the nav bar and sets the header offsets. Nav bar picks, switcher
 * picks and URL changes all end in loadLocation, which turns page data into a web view hash.
 * raceOffset and slideState.headerHeight are shared by these paths, and getWebviewY reads them to
 * place the web view.
 */
package com.calbeza.cardstack

import android.content.Context
import android.view.ViewGroup
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.LayoutStyle
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.Point2
import com.calbeza.racingnavbar.NavBarDelegate
import com.calbeza.racingnavbar.RacingNavBar2
import com.calbeza.racingswitcher.PageNavigator
import com.calbeza.racingswitcher.RacingSwitcherPanel
import com.calbeza.sportsbook.App
import app.theme.ThemeColors
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

class RacingCardView(context: Context) : LayoutContainer(context), CardPage, ViewEventListener, PageNavigator, NavBarDelegate {
    override var cardstack: CardStack? = null
    override var blackground: ValidatedLayout? = null
    override var delegate: WeakReference<CardDelegate>? = null
    override var screenshot: StackedCardView? = null
    override var customUrl: String? = null
    override var returningURL: String = ""
    override var returningScroll: Point2? = null
    override val sideSwipeable: Boolean = true
    override var topic: String = ""
    override var slideState: CardStackScrollState = CardStackScrollState()
    override var webView: WebViewContainer? = null
    override var initPageData: String = ""
    override var lockNavigation: Boolean = false
    override var savedSwipeTopics: SwipeTopics? = null

    /**
     * Replaced on every initSwitcher call, and the previous panel is detached first.
     */
    private var switcher: RacingSwitcherPanel? = null
    private var navBar: RacingNavBar2? = null
    // Earlier nav bar selections with their direction, replayed when stepping back
    private val navigationHistory = ArrayList<Pair<String, Boolean>>()
    /**
     * Skeleton overlay, rebuilt by layoutLeveler each time it runs.
     */
    private var leveler: CardWebPage? = null
    /**
     * Header offset in points: 49 at first, then taken from getRaceType or from nav bar height
     * minus 23.
     */
    private var raceOffset = 49f
    private var scaledRaceOffset = 0
    /**
     * Set by onHide, or by onDrag(1f) when there is no nav bar; if the nav bar is built later, the
     * subscription callback moves it straight to full transition and hides the screenshot.
     */
    private var pageRendered = false
    /**
     * Set by onShow; a subscription callback that fires after this only detaches the nav bar and
     * stops.
     */
    private var destroyed = false

    private fun initSwitcher() {
        switcher?.detach()
        val panel = RacingSwitcherPanel(context)
        switcher = panel
        panel.apply {
            percentWidth = WidthFraction.Full.value
            delegate = this@RacingCardView
        }
        initPageData = initPageData.replace("#G1", "")
        // The segment between the first and second "#"; for "X#H87#E1#" this is "H87".
        val raceData = initPageData.split("#")[1]
        if (initPageData.contains(raceData)) {
            // Every copy of raceData becomes "ARM" and the text before the first "E" is kept, so
            // "X#H87#E1#" becomes "X#ARM#E1#" and then the key "X#ARM#".
            val naspwID = initPageData.replace(raceData, "ARM").split("E")[0].trim()
            DataRegistry.dispatcher.subscribe(naspwID) {
                // Nothing happens when the store has no stem for the delivered key.
                val setDataItem = DataRegistry.stemStore.getStem(it) ?: return@subscribe
                if (destroyed) {
                    navBar?.detach()
                    return@subscribe
                }
                // Pages marked C171 or C172 give race type 0 and get only a header and menu; all
                // others get a nav bar.
                if (getRaceType() == 0f) {
                    switcher?.populateHeader(setDataItem, initPageData)
                    switcher?.populateMenu(setDataItem, initPageData)
                } else {
                    switcher?.populateWithNavBar(setDataItem, initPageData)
                    navBar?.detach()
                    val bar = RacingNavBar2(context)
                    navBar = bar
                    bar.apply {
                        percentWidth = WidthFraction.Full.value
                        delegate = this@RacingCardView
                        width = this@RacingCardView.width
                        selectStem(setDataItem, initPageData)
                        includeInLayout = false
                        // The bar goes into the parent at this card's index rather than into the
                        // card itself, and the cast assumes the parent is a ViewGroup.
                        val index = (this@RacingCardView.parent as ViewGroup).indexOfChild(this@RacingCardView)
                        this@RacingCardView.parent?.insertChild(this, index)
                        // Same rule loadLocation applies: header height is the bar height minus
                        // 23.
                        raceOffset = height - 23f
                        slideState.headerHeight = raceOffset.toInt()
                        panel.hasNavBar = true
                        slideState.contentWidth = (-height).toInt()
                    }
                    if (pageRendered) {
                        onDrag(1f)
                        screenshot?.alpha = 0f
                    }
                }
                appendChild(panel)
                // Deferred so positions are read after the panel is added; with card height 800,
                // panel y 0 and height 100, the web view gets 694.
                DataRegistry.validator.invokeLater {
                    webView?.setY(getWebviewY())
                    webView?.height = height - (panel.y + panel.height + 6f)
                }
                delegate?.get()?.onCardAdded(this)
            }
        }
    }

    /**
     * C171/C172 are checked first, so "#C171#H87#" gives 0; "#H87#E1#" gives 65, "#H87#" gives 55,
     * and anything else keeps the current raceOffset.
     */
    private fun getRaceType(): Float {
        return when {
            initPageData.contains("#C171#") || initPageData.contains("#C172#") -> 0f
            initPageData.contains("#H87#") -> if (initPageData.contains("#E1#")) 65f else 55f
            else -> raceOffset
        }
    }

    /**
     * Does nothing until prepareWebView has set a web view.
     */
    private fun loadLocation(pageData: String) {
        webView ?: return
        val navBarHeadingOffset = (navBar?.height ?: 0f) - 23f
        // Keeps the header height in step with the nav bar; with no nav bar the offset becomes
        // -23.
        if (slideState.headerHeight.toFloat() != navBarHeadingOffset) {
            raceOffset = navBarHeadingOffset
            slideState.headerHeight = raceOffset.toInt()
        }
        initPageData = pageData
        // "A#B^1" is loaded as "A/B%5E1"; onStatusChanged reverses this mapping.
        webView!!.loadHash(pageData.replace("#", "/").replace("^", "%5E"))
    }

    /**
     * Puts the nav bar back at the card's index after a layout reset, deferred, and skipped when
     * the parent is not a ViewGroup.
     */
    override fun onLayoutReset() {
        val bar = navBar ?: return
        DataRegistry.validator.invokeLater {
            val index = (parent as? ViewGroup)?.indexOfChild(this) ?: return@invokeLater
            parent?.insertChild(bar, index)
        }
    }

    override fun onStatusChanged(url: String, previousURL: String) {
        // The stack records the move for its top card (onCardParamsChanged).
        // Only URLs that contain "/A" and do not contain "OC" are treated as a new page.
        if (!url.contains("OC") && url.contains("/A")) {
            val urlParts = url.split("#")
            if (urlParts.size <= 1) {
                ErrorReporter.trace("Webview changed to an invalid URL", "${webView?.currentURL ?: ""} from  ${webView?.previousURL ?: ""}")
                return
            }
            initPageData = urlParts[1].replace("/", "#").replace("%5E", "^")
            topic = ""
            // A snapshot of the old page covers the card until the new page has rendered, and is
            // then removed.
            val sourceBitmap = captureBitmap()
            val layout: ValidatedLayout
            layout = ValidatedLayout(context)
            val bitmapView: BitmapView = BitmapView.create(sourceBitmap, context)
            bitmapView.preserve = true
            bitmapView.pool = true
            layout.appendChild(bitmapView)
            layout.width = bitmapView.width
            layout.height = bitmapView.height
            appendChild(layout)
            webView?.afterRenderEnd {
                DataRegistry.validator.invokeLater {
                    DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Skeleton)
                    layout.detach()
                }
            }
        }
    }

    /**
     * Index 0 puts the web view first among the card's children, ahead of the switcher and
     * overlays.
     */
    override fun prepareWebView(webView: WebViewContainer, onReady: (() -> Unit)?) {
        this.webView = webView
        webView.addDelegate(this)
        webView.percentWidth = WidthFraction.Full.value
        webView.backgroundColor = ThemeColors.transparent
        raceOffset = getRaceType()
        // Only fills the header height when nothing has set it yet.
        if (slideState.headerHeight == 0) slideState.headerHeight = raceOffset.toInt()
        webView.detach()
        insertChild(webView, 0)
        onReady?.invoke()
        // Top margin is bar height minus 72, plus 59.5, plus the top inset: a 100pt bar with inset
        // 20 gives 107.5, and no bar gives 79.5.
        this.webView?.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.SetMargin)}(${(navBar?.height ?: 72f) - 72f + 59.5 + App.topInset})")
        this.webView?.scrollIndicatorInsets = 80f
        layoutLeveler()
    }

    /**
     * "x#A/1" yields "A/1+CC;"; with no "#" the card reloads with an empty hash.
     */
    override val removalNavigationURL: String get() {
        val urlParts = returningURL.split("#")
        if (urlParts.size <= 1) {
            ErrorReporter.trace("Webview return URL is invalid, card will show blank", returningURL)
            return ""
        }
        return "${urlParts[1]}+CC;"
    }

    /**
     * Resets locks and offsets, then either re-subscribes to the topic or rebuilds the switcher.
     */
    override fun onHide() {
        lockNavigation = false
        raceOffset = getRaceType()
        layoutLeveler()
        val split = topic.split("_")
        // A three-part topic such as "R_1_2" is rewritten to use the current language and zone
        // IDs; this branch returns before pageRendered is set.
        if (topic.contains("_") && split.size == 3) {
            val location = DataRegistry.userSettings.languageId
            val eventId = DataRegistry.userSettings.zoneId
            topic = "${split[0]}_${location}_$eventId"
            DataRegistry.dispatcher.subscribe(topic) { initSwitcher() }
            return
        } else {
            val oldSwitcher = switcher

            val webView = webView
            if (webView == null) {
                initSwitcher()

                // The new panel takes over the page data the old panel was subscribed to.
                oldSwitcher?.subscribedPageData?.let { switcher?.updatePageData(it) }
            } else {
                webView.afterRenderEnd {
                    initSwitcher()

                    oldSwitcher?.subscribedPageData?.let { switcher?.updatePageData(it) }
                }
            }
        }
        pageRendered = true
        webView?.visible = false
    }

    /**
     * Steps back one nav bar selection, so navigationHistory must not be empty. The flag keeps
     * onItemSelected from recording a new entry or card event, and the stored direction is
     * replayed reversed.
     */
    override fun onPause() {
        switcher?.fromBackButton = true
        val (pd, before) = navigationHistory.last()
        navBar?.resetCurrentItem()
        onItemSelected(pd, !before)
        RacingNavBar2.navigateTo(pd)
        navigationHistory.removeLast()
        switcher?.fromBackButton = false
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // Only the top two corners are rounded, radius 7.
        graphics.fillCornerRoundRect(rect, ThemeColors.cinder, floatArrayOf(7f, 7f, 0f, 0f))
    }

    override fun onData(type: NativeEvent, data: ByteArray) {
        if (type == NativeEvent.PageRenderEnd) {
            DataRegistry.validator.invokeLater {
                // Reapplies the margin, shows the web view that onHide hid, and repositions it.
                webView?.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.SetMargin)}(${(navBar?.height ?: 72f) - 72f + 59.5 + App.topInset})")
                webView?.visible = true
                webView?.setY(getWebviewY())
            }
        }
    }

    /**
     * Needs both a web view and a switcher. With card height 800, switcher y 10 and top offset 0,
     * the overlay is 727 high; nestLevel 2 uses the extended skeleton.
     */
    private fun layoutLeveler() {
        webView ?: return
        leveler?.detach()
        val theSwitcher = switcher ?: return
        leveler = if (nestLevel == 2) ExtendedSkeletonPageView(context) else SkeletonPageView(context)
        leveler!!.includeInLayout = false
        leveler!!.height = height - (theSwitcher.y + 63) - slideState.computeTopOffset()
        leveler!!.width = width
        leveler!!.webview = webView
        leveler!!.baseline = App.topInset + 10
        appendChild(leveler!!)
        leveler!!.setY(63f)
    }

    override val swipeTopics: SwipeTopics
        get() {
            // Three empty topics when there is no switcher.
            return switcher?.adjacentPages ?: SwipeTopics("", "", "")
        }


    /**
     * With top offset 20 and web view scroll y -10, the result is 72-20-10 = 42. The result is
     * capped at 72.
     */
    private fun getWebviewY(): Float {
        val transitionOffset = webView?.scrollOffset?.y ?: 0f

        val headerOffset = 72f - slideState.computeTopOffset()
        val scrollAdjust = transitionOffset
        return minOf(headerOffset + scrollAdjust, 72f)
    }

    override fun onRefresh() {
        switcher?.onBackPressed()
    }

    override fun onRemoved() {
        switcher?.restorePageHistory()
    }

    override fun onItemSelected(pageData: String, forward: Boolean, previousPageData: String) {
        // False when there is no switcher, so history and the card event are recorded only for a
        // live switcher not driven by the back button.
        if (switcher?.fromBackButton == false) {
            cardstack?.let { it.addCardEvent(CardStack.NavigationDirection.RacingNavBar) }
            // The page being left is stored, so onPause can go back to it.
            navigationHistory.add(Pair(previousPageData, forward))
        }
        switcher?.updatePageData(pageData)
        loadLocation(pageData)
        delegate?.get()?.onNavBarItemSelected(forward)
    }

    override fun onSwitcherOpened() {
        if (switcher?.fromBackButton == false) cardstack?.let { it.addCardEvent(CardStack.NavigationDirection.SwitcherOpen) }
    }

    override fun detachWebView(webView: WebViewContainer) {
        webView.removeDelegate(this)
        navBar?.detach()
        // The reference is cleared after leaving the web view's delegates, so calls that check
        // webView do nothing until prepareWebView sets it again.
        this.webView = null
    }

    override fun onOpenMenu() {
        delegate?.get()?.onClose()
    }

    override fun resolveUrl(webView: BetslipWebView): String {
        val url = getFirstUrlPart(webView.previousURL)
        return url
    }

    /**
     * The switcher and nav bar follow the switcher hash, while the web view loads the location
     * hash.
     */
    override fun onUrlChanged(switcherHash: String, locationHash: String) {
        switcher?.updatePageData(switcherHash)
        val isOpen = switcher?.menuOpen == true
        navBar?.updateSelection(switcherHash, isOpen)
        loadLocation(locationHash)
        delegate?.get()?.onCardAdded(this)
    }

    override fun bringToFront() {
        navBar?.bringToFront()
        super.bringToFront()
    }

    override fun createChildren() {
        markTransparent()
        clipsToBounds = false
        initSwitcher()
        // On inset changes the card sits at raceOffset + inset + 10, so 55 and 20 give y 85. The
        // web view height is set to card height - y + 10 on the next pass.
        App.addObserver(this) {
            val delegate = webView ?: return@addObserver
            y = raceOffset + (it.topInset + 10f)
            DataRegistry.validator.invokeLater {
                delegate.height = height - y + 10
                delegate.setY(getWebviewY())
            }
            leveler?.baseline = it.topInset + 10f
            webView?.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.SetMargin)}(${(navBar?.height ?: 72f) - 72f + 59.5 + it.topInset})")
        }
    }

    override fun openPage(pageData: String) {
        // Apart from the event, nothing happens without a switcher; the edit-bets module returns
        // to Card style after the new page renders.
        if (switcher?.fromBackButton == false) cardstack?.let { it.addCardEvent(CardStack.NavigationDirection.SwitcherClose) }
        switcher?.let {
            navBar?.updateSelection(pageData, it.menuOpen)
            loadLocation(pageData)
            webView?.afterRenderEnd {
                DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Card)
            }
        }
    }

    /**
     * Teardown: releases the switcher and nav bar and drops both inset observers. screenshot must
     * be set, and later subscription callbacks stop at destroyed.
     */
    override fun onShow() {
        switcher?.release()
        navBar?.onDetachStem()
        App.removeObserver(this)
        App.removeObserver(screenshot!!)
        destroyed = true
    }

    override fun createBackground(context: Context): ValidatedLayout {
        val sourceBitmap = captureBitmap()
        val bitmapView: BitmapView = BitmapView.create(sourceBitmap, context)
        bitmapView.preserve = true
        bitmapView.pool = true
        val v = ValidatedLayout(context)
        v.includeInLayout = false
        v.appendChild(bitmapView)
        v.width = bitmapView.width
        v.height = bitmapView.height
        return v
    }

    /**
     * Not a pure read: an open switcher menu is closed and true returned; otherwise false.
     */
    override val isReady: Boolean
        get() = when {
            switcher?.menuOpen == true -> {
                switcher?.closeMenu()
                true
            }
            else -> false
        }

    override fun slideTo(position: Float, hapticFeedback: Boolean) {
        navBar?.setProgress(position, hapticFeedback)
    }

    override fun refresh() {
        this.onClose()
    }

    /**
     * With no nav bar, only a full drag (1f) marks the page as rendered.
     */
    override fun onDrag(value: Float) {
        if (navBar != null) {
            navBar?.applyTransition(value)
        } else if (value == 1f) {
            pageRendered = true
        }
    }

    override fun onClose() {
        delegate?.get()?.onCardOpened(this)
    }

    override fun onOffsetChanged(offset: Float) {
        switcher?.onSlide(offset)
        navBar?.applyFade(offset)
        // raceOffset 55 at offset 0.5 gives 27.5, stored as 28.
        scaledRaceOffset = (raceOffset * offset).roundToInt()
        webView?.setY(getWebviewY())
        if (scaledRaceOffset == 0) webView?.setY(getWebviewY())
    }

    override val switcherMenuOpen: Boolean
        get() = switcher?.menuOpen == true
}
