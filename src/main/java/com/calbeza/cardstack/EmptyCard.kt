/*
 * Hosts a card page that stacks a lateral switcher header over a web view and keeps the two in
 * step. createSwitcher picks the switcher class from the topic and its sort order, inserts it, and
 * either restores the topic or subscribes to page data to fill it; getWebviewY then places the web
 * view below its header. Control runs both ways: a switcher pick loads a hash into the web view
 * (switcherSelected), and web view moves rebuild or reselect the switcher (onStatusChanged,
 * onUrlChanged). initPageData is the page data these paths share, and most placement steps return
 * early until both webView and currentSwitcher are set.
 */
package com.calbeza.cardstack

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.LayoutStyle
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.LayoutProperties
import com.calbeza.gen6.ui.LayoutSpec
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.detachStemsRecursively
import com.calbeza.gen6.ui.percentWidthSizer
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.validation.Nestable
import com.calbeza.lateralswitcher.LateralSwitcher
import com.calbeza.lateralswitcher.SwitcherListener
import com.calbeza.overviewstatsmodule.SortOrderRegistry
import com.calbeza.overviewstatsmodule.StatType
import com.calbeza.sportsbook.App
import app.theme.ThemeColors
import java.lang.ref.WeakReference
import kotlin.math.min
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

open class EmptyCard(context: Context) : LayoutContainer(context), CardPage, ViewEventListener, SwitcherListener {
    override var delegate: WeakReference<CardDelegate>? = null
    override var blackground: ValidatedLayout? = null
    override var webView: WebViewContainer? = null
    override var slideState = CardStackScrollState()
    override var savedSwipeTopics: SwipeTopics? = null
    override var cardstack: CardStack? = null
    override var customUrl: String? = null
    override var screenshot: StackedCardView? = null
    var fadeScreenShot: StackedCardView? = null
    /**
     * Once set, this class is reused by later rebuilds; createSwitcher fills it from
     * primaryCardTypes only while it is null, but a matching secondary type replaces it whenever
     * the sort order is not a competition one.
     */
    var switcherClass: KClass<out LateralSwitcher>? = null

    var webviewHandler: FixtureNotFoundListener? = null

    /**
     * Copy of the switcher's y taken in onLayoutRequested and used in every web view height
     * formula; it stays 0 until the first layout.
     */
    private var switcherY = 0f
    private var overlay: CardWebPage? = null
    private var currentSwitcher: LateralSwitcher? = null

    override var returningURL: String = ""

    override var topic: String = ""
        set(value) {
            field = value
        }

    override var initPageData: String = ""

    /**
     * With no switcher, this falls back to a SwipeTopics whose three values are all null.
     */
    override val swipeTopics: SwipeTopics
        get() = currentSwitcher?.currentSwipeTopics() ?: SwipeTopics(null, null, null)

    override var lockNavigation: Boolean = false

    override var returningScroll: Point2? = null

    override val switcherMenuOpen: Boolean
        get() = currentSwitcher?.menuOpen == true

    override val sideSwipeable: Boolean = true


    /**
     * Strip 60 high at y 60 spanning the switcher's x and width; with no switcher its width is 0.
     * paintGraphics fills it with the background colour using cornerRadii.
     */
    var drawingRect = Bounds()
    final override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillCornerRoundRect(drawingRect, ThemeColors.background, cornerRadii)
    }

    final override fun updateFrame() {
        super.updateFrame()
        drawingRect = Bounds(currentSwitcher?.x ?: 0f, 60f, currentSwitcher?.width ?: 0f, 60f)
    }

    /**
     * Detaches the old switcher first, then builds a new one. usePreslect sets preselect, pageData
     * overrides initPageData when not empty, and usesGit decides whether the previous switcher is
     * queued for stem release.
     */
    private fun createSwitcher(usePreslect: Boolean, pageData: String? = null, usesGit: Boolean = true) {
        currentSwitcher?.detach()

        // The sort order id follows the 'C' and "A_" markers of the topic.
        val resultOfSort = topic.substringAfter('C').substringAfter("A_").toIntOrNull()
        // Example: topic "FBC3A_17" gives "3A_17" and then 17. substringAfter returns the whole
        // string when a marker is missing, so a topic without them usually fails toIntOrNull and
        // falls back to key 0.
        val sortOrder = SortOrderRegistry.sortOrderMessages[resultOfSort ?: 0]

        // The previous switcher is released once the queued data work has run.
        if (usesGit) currentSwitcher?.let { previous ->
            DataRegistry.validator.invokeLater {
                detachStemsRecursively(previous)
            }
        }

        // The first two characters select the switcher type, so a non-empty topic must be at least
        // two characters long or subSequence throws.
        val type = if(topic != "") topic.subSequence(0,2) else ""

        if (sortOrder != null && sortOrder.sortOrderType != StatType.COMPETITION &&
                secondaryCardTypes[type] != null) {
            switcherClass = secondaryCardTypes[type]
        } else if (switcherClass == null && topic.isNotEmpty() && primaryCardTypes[type] != null) {
            switcherClass = primaryCardTypes[type]
        }


        // The chosen class is built through its primary constructor with the context; the base
        // LateralSwitcher is used when there is no class or no primary constructor.
        val swit: LateralSwitcher = switcherClass?.primaryConstructor?.call(context) ?: LateralSwitcher(context)

        currentSwitcher = swit
        // Re-sizes on each App change. Height is card height minus (cardHeaderHeight + switcherY +
        // headerHeight + 10); for example, 800 - (120 + 0 + 44 + 10) = 626. With header 44, an
        // inset over 94 moves the web view up 3.
        App.addObserver(this) { app ->
            swit.width = width
            webView?.setY(getWebviewY())
            webView?.height = height - (swit.cardHeaderHeight + switcherY + app.headerHeight + 10f)
            if (App.topInset > app.headerHeight + 50) {
                webView?.setY(getWebviewY() - 3)
            } else {
                webView?.setY(getWebviewY())
            }
        }
        if (usePreslect) currentSwitcher?.preselect = true
        swit.delegate = this
        // Touches stay off until a web view render ends; setWebViewFrame, onStatusChanged and
        // onHide turn them back on.
        swit.userInteractionEnabled = false

        // Index 1 keeps the child at index 0, where prepareWebView puts the web view, beneath the
        // switcher.
        if (this.childCount > 1) {
            this.insertChild(swit, 1)
        } else {
            this.insertChild(swit, 0)
        }
        // The page data is loaded only when the topic is empty or restoreTopic fails; null or
        // empty pageData falls back to initPageData.
        if (topic.isEmpty() || !swit.restoreTopic(topic)){
            loadPageData(swit, if (pageData.isNullOrEmpty()) initPageData else pageData)
        }
        updateFrame()
    }

    private fun setWebviewUrl(pageData: String) {
        val webView = webView ?: return
        // Page data uses '#' where the hash uses '/', and '^' is percent-encoded, so "A#12^x"
        // becomes "A/12%5Ex"; onStatusChanged reverses both.
        val url = pageData.replace("#", "/").replace("^","%5E")
        webView.loadHash(url)
        webView.setY(if (App.topInset > App.headerHeight + 50) getWebviewY() - 3 else getWebviewY())
        // The height is set only when a switcher exists; otherwise the method ends after placing
        // y.
        webView.height = height - (((currentSwitcher?: return).cardHeaderHeight + switcherY + App.headerHeight + 10))
    }

    override fun createChildren() {
        layout = LayoutSpec({}, LayoutProperties(), percentWidthSizer)
        createSwitcher(false)
        scheduleLayout()
        clipsToBounds = false
    }

    open fun loadPageData(switcher: LateralSwitcher, pageData: String?){
        if (pageData == null) return
        // Each payload is looked up in the stem store, and an unknown one is ignored. Otherwise
        // the switcher is filled and fadeScreenShot fades from 1 to 0 over 0.3 s, then is
        // detached.
        DataRegistry.dispatcher.subscribe(pageData) { indexPayload ->

            val payloadModel = DataRegistry.stemStore.getStem(indexPayload) ?: return@subscribe
            switcher.populate(payloadModel)
            tween(
                { fadeScreenShot?.alpha = it },
                {1f},
                {0f},
                0.3f,
                Easings3.easeInOutCubic
            ).onComplete {
                fadeScreenShot?.detach()
            }
        }

    }

    /**
     * Acts only on URLs without "OC" that contain "/A" but not "/AX/". The text between the first
     * and second '#' becomes initPageData, so "p/A/1#A/5%5E2" gives "A#5^2".
     */
    final override fun onStatusChanged(url: String, previousURL: String) {
        // The stack records the move for its top card (onCardParamsChanged).
        if (!url.contains("OC")) {
            if (url.contains("/A") && !url.contains("/AX/")) {
                val pageData = url.split("#")
                if (pageData.size <= 1) {
                    ErrorReporter.trace("Webview changed to an invalid URL", "${webView?.currentURL ?: ""} from ${webView?.previousURL ?: ""}")
                    return
                }
                initPageData = pageData[1].replace("/", "#").replace("%5E", "^")
                // Clearing the topic makes the new switcher load from initPageData instead of
                // restoring the old topic.
                topic = ""
                // A bitmap of the card covers it while the switcher is rebuilt after render. It is
                // removed on the next validator pass, together with the Skeleton style.
                val containerView = ValidatedLayout(context)
                val shapeView = BitmapView.create(captureBitmap(), context)
                containerView.appendChild(shapeView)
                shapeView.pool = true
                containerView.width = shapeView.width
                containerView.height = shapeView.height
                appendChild(containerView)
                webView?.afterRenderEnd {
                    currentSwitcher?.detach()
                    createSwitcher(true)
                    currentSwitcher?.width = width
                    currentSwitcher?.userInteractionEnabled = true
                    DataRegistry.validator.invokeLater {
                        DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Skeleton)
                        containerView.detach()
                    }
                }

            }
        }
    }

    final override fun switcherSelected(pageData: String) {
        // Records the close with the old page data before it is replaced. This is skipped for
        // back-button picks and when there is no switcher, since null == false is false.
        if (currentSwitcher?.fromBackButton == false){
            cardstack?.addCardEvent(CardStack.NavigationDirection.SwitcherClose, initPageData)
        }
        initPageData = pageData
        setWebviewUrl(pageData)
        webView?.afterRenderEnd {
            DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Card)
        }
    }

    final override fun dismissTapped() {
        closeRequested()
    }

    fun dragMoved(distance: Float) {
    }

    /**
     * The FixtureNotFoundListener is added only once per attached web view. The web view is
     * re-inserted at index 0 beneath the switcher, and action runs before positioning, which is
     * skipped when no switcher exists.
     */
    final override fun prepareWebView(webView: WebViewContainer, action: (() -> Unit)?) {
        this.webView = webView
        webView.addDelegate(this)

        webView.percentWidth = WidthFraction.Full.value
        webView.backgroundColor = ThemeColors.background

        if (webviewHandler == null) {
            val handler = FixtureNotFoundListener(this)

            webView.addDelegate(handler)
            this.webviewHandler = handler
        }
        webView.scrollIndicatorInsets = slideState.computeTopOffset()
        webView.detach()
        this.insertChild(webView, 0)
        action?.invoke()
        val switcher = currentSwitcher ?: return
        webView.setY(getWebviewY())
        webView.height = height - (switcher.cardHeaderHeight + switcherY + App.headerHeight + 10f)
        setWebViewFrame()
        updateFrame()
    }

    /**
     * Replaces any earlier overlay with a page outside layout that is as tall as the card minus
     * the switcher. It sits just below the switcher, and the web view's allowScrolling is set to
     * false.
     */
    private fun setWebViewFrame() {
        if (webView == null) return
        overlay?.detach()
        val page: CardWebPage = if (nestLevel == 2) {
            CardWebPage(context)
        } else {
            CardWebPage(context)
        }
        overlay = page
        page.includeInLayout = false
        page.height = height - (currentSwitcher?.height ?: 0f)
        page.percentWidth = WidthFraction.Full.value
        page.webview = webView
        page.baseline = slideState.computeTopOffset()
        page.webview?.allowScrolling = false
        appendChild(page)
        webView?.afterRenderEnd {
            currentSwitcher?.userInteractionEnabled = true
        }
        val switcher = currentSwitcher ?: return
        page.setY(switcher.height + switcher.y)
    }



    fun closeRequested() {
        if (!UserPreferences.isDisabled){
            delegate?.get()?.onCardOpened(this)
        }
    }


    override val removalNavigationURL: String
        get() {

            // Example: returningURL "base#A/5" gives "A/5+CC;". A URL with no '#' is traced and
            // gives an empty string.
            val navigationList = returningURL.split("#")

            if (navigationList.size <= 1) {
                ErrorReporter.trace("Webview return URL is invalid, card will show blank", returningURL )
                return ""
            }

            return "${navigationList[1]}+CC;"

        }

    fun preloadTopic(topic: String) {
        DataRegistry.dispatcher.subscribe(topic) { }
    }

    fun resetRequested() {
        delegate?.get()?.clearCards()
    }

    fun dragEnded(current: Float, previous: Boolean) {
    }

    fun expandRequested() {
        delegate?.get()?.expandCard(this)
    }

    /**
     * Releases the stems under this card and stops App observation for it. The cast needs
     * screenshot to be a non-null Nestable.
     */
    final override fun onShow() {
        detachStemsRecursively(this)
        App.removeObserver(this)
        App.removeObserver(screenshot as Nestable)
    }

    final override fun onHide() {
        lockNavigation = false
        setWebViewFrame()
        // Captured before the rebuild, since createSwitcher replaces currentSwitcher.
        val pageData = currentSwitcher?.subscribedPageData

        // Rebuilds the switcher for the current language and zone, then restores its page.
        fun restoreSwitcher() {
            // Only three-part topics are rewritten: "FB_1_2" becomes "FB_" plus the current
            // languageId and zoneId, joined by '_'.
            if (topic.contains("_")) {
                val parts = topic.split("_")
                if (parts.size == 3) {
                    topic = parts[0] + "_" + DataRegistry.userSettings.languageId + "_" + DataRegistry.userSettings.zoneId
                    currentSwitcher?.width = width
                }
            }
            // Passing false means the previous switcher is not queued for stem release on this
            // path.
            createSwitcher(false, pageData, false)
            currentSwitcher?.userInteractionEnabled = true
            if (pageData != "" && pageData != null) {
                currentSwitcher?.selectHash(pageData)
            }
        }

        val webView = webView
        if (webView != null) {
            // When there is a web view, the rebuild waits until its render ends.
            webView.afterRenderEnd { restoreSwitcher() }
        } else {
            restoreSwitcher()
        }
    }

    fun showSnapshot() {
        val view = BitmapView.create(captureBitmap(), context)
        view.pool = true
        appendChild(view)
    }

    final override fun createBackground(context: Context): ValidatedLayout {
        val view = ValidatedLayout(context)
        val shapeView = BitmapView.create(captureBitmap(), context)
        shapeView.preserve = true
        shapeView.pool = true
        view.appendChild(shapeView)
        view.width = shapeView.width
        view.height = shapeView.height
        return view
    }

    /**
     * Needs both a switcher and a web view. It sizes the switcher to the card, refreshes
     * switcherY, places the web view, then passes the top offset to the page through the SetMargin
     * script named by JsMethodRegistry.
     */
    final override fun onLayoutRequested() {
        super.onLayoutRequested()
        val switcher = currentSwitcher ?: return
        val webview = webView ?: return
        switcher.height = height

        switcherY = switcher.y
        webview.setY(getWebviewY())
        val contentHeight = height - (switcher.cardHeaderHeight + switcherY + App.headerHeight + 10f)
        webview.height = contentHeight
        webview.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.SetMargin)}(${slideState.computeTopOffset()})")
    }

    // Keeps the web view below the switcher header while the card is scrolled or slid.
    private fun getWebviewY(): Float {
        var webDelta: Float = webView?.scrollOffset?.y ?: 0f
        val header = currentSwitcher?.cardHeaderHeight ?: return 0f

        // Capped at the header height. Example with header 120 and top offset 40: scroll 0 gives
        // min(80, 120) = 80, and scroll 60 gives min(140, 120) = 120.
        return min((header - slideState.computeTopOffset()) + webDelta, header)
    }
    final override fun onUrlChanged(switcherHash: String, locationHash: String) {
        // A swipe hands on the neighbour's topic, an item the stem store holds, whose page is its page
        // data; a back step hands on the page data itself.
        val pageData = DataRegistry.stemStore.getStem(locationHash)?.data?.get(HashedValue.PageData) ?: locationHash
        initPageData = pageData
        currentSwitcher?.selectHash(pageData)
        setWebviewUrl(pageData)
    }

    final override fun resolveUrl(webView: BetslipWebView): String {
        // Resolves from the first part of the web view's previous URL.
        return getFirstUrlPart(webView.previousURL)

    }
    /**
     * Clearing webviewHandler lets the next prepareWebView attach a fresh listener.
     */
    final override fun detachWebView(webView: WebViewContainer) {
        webView.removeDelegate(this)
        webviewHandler?.let { webView.removeDelegate(it) }
        webviewHandler = null
        this.webView = null
    }

    final override fun switcherOpened() {
        // Back-button openings and a missing switcher record no event.
        if (currentSwitcher?.fromBackButton == false){
            cardstack?.addCardEvent(CardStack.NavigationDirection.SwitcherOpen)
        }
    }

    fun deactivate() {
        currentSwitcher?.deactivate()
    }

    fun activate() {
        currentSwitcher?.activate()
    }

    fun scrollChanged(offset: Float) {
        currentSwitcher?.scrollChanged(offset)
        webView?.setY(getWebviewY())
    }

    /**
     * Reading this has a side effect: an open switcher menu is closed and true is returned;
     * otherwise the result is false.
     */
    final override val isReady: Boolean get() {

        val switcher = this.currentSwitcher ?: return false
        if (switcher.menuOpen) {
            switcher.closeMenu()
            return true
        }
        return false
    }

    companion object {
        val cornerRadii = floatArrayOf(7f, 7f, 0f, 0f)
    }
}
