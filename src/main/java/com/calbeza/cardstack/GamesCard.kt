/*
 * Shows a full-width web view for games as a card in the card stack, with a drawn close button
 * laid over its top right corner. createChildren builds the layout, loads url into the web view
 * and registers GamingBridge for Gaming messages. The bridge turns messages from the page into
 * loads inside the card, app navigation or a delegate callback. The close button, refresh and the
 * CLOSE message all report the card through the delegate's onCardOpened. onHide blanks the page
 * and releases the navigation lock.
 */
package com.calbeza.cardstack

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.LayoutStyle
import com.calbeza.gen6.data.Marker
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.CounterKey
import com.calbeza.gen6.util.CounterLogger
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import app.theme.ThemeColors
import java.lang.ref.WeakReference

internal class GamesCard(context: Context) : LayoutContainer(context), CardPage, ViewEventListener {
    override var customUrl: String? = ""

    override val removalNavigationURL = ""
    override val sideSwipeable = true

    override var screenshot: StackedCardView? = null
    override var topic = ""
    override var returningURL = ""
    override var returningScroll: Point2? = null
    override var blackground: ValidatedLayout? = null
    override var webView: WebViewContainer? = WebViewContainer(context)
    override var switcherMenuOpen: Boolean = false
        private set
    override var lockNavigation: Boolean = false
    override var savedSwipeTopics: SwipeTopics? = null
    override var initPageData: String = ""

    override var slideState: CardStackScrollState = CardStackScrollState()

    override var delegate: WeakReference<CardDelegate>? = null
    override var cardstack: CardStack? = null

    /**
     * This is read only in createChildren. A null value skips the initial load, so set it before
     * the children are built.
     */
    var url: String? = ""

    /**
     * These four radii go to fillCornerRoundRect in paintGraphics. Two are 10 and two are 0, so
     * only some corners of the sooty background are rounded.
     */
    private val cornerRadii = floatArrayOf(10f, 10f, 0f, 0f)
    private val closeButton = CloseButton(context)

    override fun resolveUrl(webView: BetslipWebView) = ""

    override val isReady get() = false

    override fun onUrlChanged(switcherHash: String, locationHash: String) {
    }

    override fun prepareWebView(webView: WebViewContainer, callback: (() -> Unit)?) {
        webView.removeDelegate(this)
    }

    override fun createChildren() {
        // Children start 45 units down, the same as the close button's 45-unit height.
        layout = verticalLayout(top = 45f)
        // The button is kept out of the vertical flow so it overlays the web view. Its x position
        // is set in onLayoutRequested.
        closeButton.includeInLayout = false
        closeButton.tapHandler = {
            delegate?.get()?.onCardOpened(this@GamesCard)
        }
        appendChild(closeButton)
        webView?.apply {
            suspended = false
            percentWidth = WidthFraction.Full.value
            // This leaves room for the top inset plus 55. For example, a card height of 800 and an
            // inset of 24 give a web view height of 721.
            height = this@GamesCard.height - (App.topInset + 55f)
            customUserAgent = webview.settings.userAgentString + " gen6"
            setBetslip(true)
            this@GamesCard.url?.let {
                loadFullUrl(it)
            }
            this@GamesCard.appendChild(this)
            // Every message the page posts on the Gaming channel reaches GamingBridge.postMessage,
            // which keeps a reference to this card.
            registerMessageHandler(GamingBridge(this@GamesCard), NativeEvent.Gaming)
            // The qualified super call runs ViewEventListener's own onCleared, not one inherited
            // from LayoutContainer.
            super<ViewEventListener>@GamesCard.onCleared()
        }

        slideState.dragging = true

        // The counter goes up once per createChildren call, not once per URL loaded.
        CounterLogger.increment(CounterKey.InstantGames)
    }

    override fun detachWebView(webView: WebViewContainer) {
        webView.removeDelegate(this)
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // The button is pinned to the right edge after each layout pass. A card 360 wide puts it
        // at x 315.
        closeButton.x = width - closeButton.width
    }

    override fun setY(y: Float) {
        // Moves to or above the top offset are dropped, so the card cannot be placed past it. With
        // an offset of 100, y 80 is ignored and y 120 is applied.
        if (y <= slideState.computeTopOffset()) {
            return
        }
        super.setY(y)
    }

    /**
     * Wraps a bitmap capture of the card's current contents in a layout sized to that bitmap and
     * excluded from layout flow.
     */
    override fun createBackground(context: Context): ValidatedLayout {
        val layout = ValidatedLayout(context)
        val img = captureBitmap()
        BitmapView.create(img, context).apply {
            preserve = true
            pool = true
        }.also {
            layout.appendChild(it)
            layout.width = it.width
            layout.height = it.height
            layout.includeInLayout = false
        }
        return layout
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillCornerRoundRect(rect, ThemeColors.sooty, cornerRadii)
    }

    override fun slideTo(percent: Float, animate: Boolean) {
    }

    override fun onDrag(percent: Float) {
    }

    override fun onOffsetChanged(y: Float) {
    }

    override fun onFinished() {
        // The safe-call chain makes this do nothing when no data source or edit-bets module is
        // registered.
        DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Skeleton)
    }

    override fun refresh() {
        delegate?.get()?.onCardOpened(this)
    }

    override fun onHide() {
        // The navigation lock is cleared, and loading a blank page unloads the game while the card
        // is hidden.
        lockNavigation = false
        webView?.loadFullUrl("about:blank")
    }

    /**
     * A transparent 45 by 45 tap area that draws an X. GamesCard sets its tap handler and its
     * position.
     */
    class CloseButton(context: Context) : ValidatedLayout(context) {
        /**
         * Both lines run from 17 to 29 on each axis, so the X is 12 units across and centred near
         * 23 in the 45-unit box.
         */
        private val diagonalStart = Point2(17f, 17f)
        private val diagonalEnd = Point2(29f, 29f)
        private val crossStart = Point2(17f, 29f)
        private val crossEnd = Point2(29f, 17f)

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.drawLine(
                ThemeColors.cinder,
                1f,
                diagonalStart,
                diagonalEnd
            )
            graphics.drawLine(
                ThemeColors.cinder,
                1f,
                crossStart,
                crossEnd
            )
        }

        override fun createChildren() {
            markTransparent()
            width = 45f
            height = 45f
        }
    }

    override fun onShow() {
        webView?.apply {
            removeMessageHandler(NativeEvent.Gaming)
            destroy()
        }
    }

    @Marker
    data class GamingPayload(
        var message: String? = null,
        var url: String? = null,
    )

    class GamingBridge(card: GamesCard) : JsMessageReceiver {
        var card: GamesCard? = card

        /**
         * Decodes each page message as JSON into GamingPayload and acts on its message field. Any
         * value other than NAV or CLOSE is ignored.
         */
        override fun postMessage(message: String) {
            if (message == "") return
            // Malformed JSON is traced and dropped. Gson returns null for input such as the
            // literal null, and the elvis operator drops that too.
            val payload = try {
                Gson().fromJson(message, GamingPayload::class.java)
            } catch (e: Exception) {
                ErrorReporter.trace("Failed to decode GamingPayload - ${e.message}")
                null
            } ?: return
            if (payload.message == "NAV") {
                val url = payload.url ?: return
                // The check is case-sensitive. A URL containing /Exit/ loads inside this card's
                // web view, while one containing /exit/ goes to Navigator.navigateTo.
                if (url.contains("/Exit/", ignoreCase = false)) {
                    card?.webView?.loadFullUrl(url)
                } else {
                    Navigator.navigateTo(url)
                }

            } else if (payload.message == "CLOSE") {
                // Reports the card to the delegate through the same call as a tap on the close
                // button.
                card?.let { it.delegate?.get()?.onCardOpened(it)}
            }
        }
    }
}
