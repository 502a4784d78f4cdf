/*
 * Hosts an AppWebView inside a card with a title row, a close cross, an optional back/forward
 * selector bar and a footer. The companion openInCard keeps one WebCard per CardStack in a map.
 * Later URLs for that stack load into the same card's web view, except "/promotions" URLs, which
 * push a separate WebPageCardView. onCreateChildren loads the URL, registers the message bridges
 * and wires the footer. onShow removes the handlers, destroys the web view and releases the
 * footer. detachWebView drops the card from the map, so the next open builds a new card.
 */
package com.calbeza.cardstack

import android.content.Context
import android.graphics.Typeface
import com.calbeza.footermodule.FooterModule
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.LayoutStyle
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.detachStemsRecursively
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.validation.Nestable
import com.calbeza.sportsbook.App
import app.theme.ThemeColors
import java.lang.ref.WeakReference

/**
 * Listens to its own web view through addDelegate and to the back bar, which gets this card as its
 * delegate in showBackBar.
 */
open class WebCard(context: Context) : LayoutContainer(context), CardPage, ViewEventListener, CardSelectorListener {

    override var webView: WebViewContainer? = AppWebView(context)
    override var slideState: CardStackScrollState = CardStackScrollState()
    override var cardstack: CardStack? = null
    override var screenshot: StackedCardView? = null
    override var delegate: WeakReference<CardDelegate>? = null
    override var blackground: ValidatedLayout? = null
    override var returningURL: String = ""
    override var initPageData: String = ""
    override var topic: String = ""
    override val sideSwipeable: Boolean = false
    override var customUrl: String? = null
    override var switcherMenuOpen: Boolean = false
    override var returningScroll: Point2? = null
    override var savedSwipeTopics: SwipeTopics? = null
    override val removalNavigationURL: String
        get() = ""

    private val backBar = CardSelectorView(context)
    var url: String? = null
    private var skipNavigation: Boolean = false
    internal var preventReplay: Boolean = false
    var titleText: LabelView = LabelView(context)
    private val footer = FooterModule(context)
    /**
     * Locking hides the close cross (alpha 0) and unlocking shows it again. The equality check
     * skips the alpha write when the value is unchanged.
     */
    override var lockNavigation: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                cross.alpha = if (value) 0f else 1f
            }
        }
    /**
     * Two radii of 10 and two of 0, passed to fillCornerRoundRect in paintGraphics.
     */
    private val cornerRadii = floatArrayOf(10f, 10f, 0f, 0f)

    /**
     * Sets skipNavigation first, so the next onFinished or onDestroy does not add a
     * WebviewCardBack event; those callbacks clear the flag again. The flag is also left set when
     * this returns false. Returns true when a popup was closed or history was stepped back.
     */
    fun goBack(): Boolean {
        skipNavigation = true
        // An extra child view (e.g. a popup) is closed before navigating back
        if ((webView?.childCount ?: 0) > 1) {
            webView?.removeViewAt(1)
            return true
        }

        return if (webView?.canGoBack() == true) {
            onLeftCardTapped()
            true
        } else
            false
    }

    /**
     * Read by setY; while it returns false, the card cannot be placed at or above the slide limit.
     */
    open fun canGoBack(): Boolean {
        return false
    }

    override fun onLeftCardTapped() {
        webView?.goBack()
    }

    open fun showBackBar() {
        backBar.delegate = this
        appendChild(backBar)
        backBar.setSelectionState(false, false)
    }

    /**
     * Does nothing when url is null or empty. Example with height 800 and topInset 24: the web
     * view is 721 tall, or 665 when the URL lacks "members" and the back bar is shown.
     */
    override fun onCreateChildren() {
        titleText.textFormat = TextStyle(Typeface.DEFAULT_BOLD, 15f, ThemeColors.cinder, Gravity.Center)
        titleText.userInteractionEnabled = false
        if (!url.isNullOrEmpty()) {
            webView?.let {
                it.suspended = false
                it.width = App.usableWidth
                it.height = height - (App.topInset + 55)
                it.loadFullUrl(url!!)
                it.addDelegate(this@WebCard)
                it.contentDescription = "wvc"
                appendChild(it)
                // These two handlers are removed again in onShow before the web view is destroyed.
                it.registerMessageHandler(CardMembersBridge(context, this@WebCard), NativeEvent.Members)
                it.registerMessageHandler(CardMessageBridge(this@WebCard), NativeEvent.Extra)
                if (url?.contains("members") == false) {
                    it.height = height - 61 - (App.topInset + 50)
                    it.width = App.usableWidth
                    showBackBar()
                }
                onDataCleared()
            }
        }
    }

    fun onDataCleared() {
        // webView must be an AppWebView. A null or other type makes these casts throw. The
        // footer's y is set by the web view's draw callback once the content height is known.
        footer.delegate = webView as AppWebView
        (webView as AppWebView).footer = footer
        footer.y = 0f
        scheduleLayout()
    }

    override fun resolveUrl(webView: BetslipWebView): String = ""

    override fun onUrlChanged(switcherHash: String, locationHash: String) {
    }

    /**
     * Adds a back event only for navigations not started by goBack and only when history exists.
     * It then resets the flag so it covers a single navigation.
     */
    override fun onFinished() {
        webView?.let {
            if (!skipNavigation && it.canGoBack())
                cardstack?.addCardEvent(CardStack.NavigationDirection.WebviewCardBack)

            skipNavigation = false
            DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Skeleton)
        }
    }

    /**
     * Syncs the title and the back bar's enabled states with the web view's history.
     */
    override fun onStatusChanged(url: String, previousURL: String) {
        webView?.let {
            titleText.text = it.title ?: ""
            backBar.setSelectionState(it.canGoBack(), it.canGoForward())
        }
    }

    override fun onDestroy() {
        webView?.let {
            titleText.text = it.title ?: ""
            backBar.setSelectionState(it.canGoBack(), it.canGoForward())
            // Unlike onFinished, the back event is also limited to URLs containing "/members".
            if (!skipNavigation) {
                if (it.currentURL.contains("/members") && it.canGoBack())
                    cardstack?.addCardEvent(CardStack.NavigationDirection.WebviewCardBack)
            }

            skipNavigation = false

            onLayoutRequested()
        }
    }

    /**
     * Removes every map entry pointing at this card, so openInCard creates a fresh card for that
     * stack next time.
     */
    override fun detachWebView(webView: WebViewContainer) {
        webView.removeDelegate(this)
        instances.entries.removeIf { it.value == this }
    }

    override val isReady: Boolean get() {
        return false
    }

    override fun onRightCardTapped() {
        webView?.goForward()
    }

    override fun slideTo(offset: Float, animated: Boolean) {
    }

    /**
     * Does nothing if the delegate has been garbage collected; the cross tap sends the same
     * onCardOpened call.
     */
    override fun refresh() {
        delegate?.get()?.onCardOpened(this)
    }

    /**
     * Draws an X as two 1-pixel lines, (17,17)-(29,29) and (17,29)-(29,17), centred in a 45 by 45
     * transparent view.
     */
    class CrossButton(context: Context) : ValidatedLayout(context) {
        private val squareSmall: Point2 = Point2(17f, 17f)
        private val squareLarge: Point2 = Point2(29f, 29f)
        private val tallSize: Point2 = Point2(17f, 29f)
        private val wideSize: Point2 = Point2(29f, 17f)

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.drawLine(ThemeColors.cinder, 1f, squareSmall, squareLarge)
            graphics.drawLine(ThemeColors.cinder, 1f, tallSize, wideSize)
        }

        override fun createChildren() {
            width = 45f
            height = 45f
            markTransparent()
        }
    }

    override fun createChildren() {
        layout = verticalLayout()

        // Kept out of the vertical layout because onLayoutRequested places it by hand at the right
        // edge.
        cross.includeInLayout = false
        cross.tapHandler = { _ ->
            delegate?.get()?.onCardOpened(this@WebCard)
        }

        appendChild(cross)
        titleTextContainer.appendChild(titleText)
        appendChild(titleTextContainer)
        slideState.dragging = true
        // Keeps the web view as wide as the app's usable width; onShow removes this observer.
        App.addObserver(this) { app ->
            webView?.width = app.usableWidth
        }
    }

    // The card is only moved above the slide limit when canGoBack() allows it
    override fun setY(y: Float) {
        // Example: if computeTopOffset() is 100, setY(120) moves the card, but setY(80) is ignored
        // unless canGoBack() returns true.
        if (canGoBack() || y > slideState.computeTopOffset()) {
            super.setY(y)
        }
    }

    override fun createBackground(context: Context): ValidatedLayout {
        val container = ValidatedLayout(context)
        // The snapshot from captureBitmap() is wrapped in a container that takes the bitmap's
        // size.
        val bitmapView = BitmapView.create(captureBitmap(), context)
        bitmapView.pool = true
        container.appendChild(bitmapView)
        container.width = bitmapView.width
        container.height = bitmapView.height
        return container
    }

    override fun onHide() {
        // Goes through the setter, so the close cross becomes visible again.
        lockNavigation = false
        footer.delegate = webView as AppWebView
        // The replay flag is reset once the delay runs out, so it covers a single hide.

        after(15f) {
            preventReplay = false
        }
    }

    var cross: CrossButton = CrossButton(context)
    var titleTextContainer = ValidatedLayout(context)

    override fun onShow() {
        detachStemsRecursively(this)
        App.removeObserver(this)
        // The as-cast throws if screenshot is null or not Nestable.
        App.removeObserver(screenshot as Nestable)
        // Without a web view the method returns here, which skips the footer release and
        // super.onDetachedFromWindow.
        val webView = webView ?: return
        webView.removeMessageHandler(NativeEvent.Members)
        webView.removeMessageHandler(NativeEvent.Extra)
        webView.destroy()

        footer.release()
        super.onDetachedFromWindow()
    }

    override fun onDrag(offset: Float) {
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        titleTextContainer.height = 45f
        // Example with width 375: the title container is 331 wide and the 45-wide cross sits at x
        // 330, so the two overlap by one unit.
        titleTextContainer.width = width - 44f
        titleText.paddingLeft = 44f
        titleText.autoSizeToTextHeight = true
        titleText.width = width - 44f
        titleText.y = 12.5f
        cross.x = width - cross.width
    }

    override fun onOffsetChanged(offset: Float) {
    }

    /**
     * Fills the card in the ash colour with the radii from cornerRadii.
     */
    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillCornerRoundRect(rect, ThemeColors.ash, cornerRadii)
    }

    companion object Launcher {
        private var instances: MutableMap<CardStack, WebCard> = mutableMapOf()

        fun openInCard(context: Context, forContext: CardStack, url: String) {
            var safeUrl = url.replace("[DOMAIN_EXTRA]", DataRegistry.config.domain.host?.replace("www", "extra") ?: "")
            if (url.contains("/promotions")) {
                forContext.pushCard(WebPageCardView(context).also { it.url = safeUrl })
            } else if (instances[forContext] == null) {
                WebCard(context).also {
                    instances[forContext] = it
                    it.url = safeUrl
                    it.lockNavigation = url.contains("locknavigation=true")
                    forContext.pushCard(it)
                }
            } else {
                // Reuses the existing card without pushing it again; only its lock state and
                // loaded page change.
                instances[forContext]?.also {
                    it.lockNavigation = url.contains("locknavigation=true")
                    it.webView?.loadFullUrl(safeUrl)
                }
            }
        }
    }
}
