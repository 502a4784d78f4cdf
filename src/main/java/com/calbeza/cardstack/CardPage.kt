package com.calbeza.cardstack

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.LayoutItem
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WebViewContainer
import java.lang.ref.WeakReference

/**
 * Base interface for card pages in the CardStack system.
 */
interface CardPage : LayoutItem {
    /**
     * The default builds a fresh all-null SwipeTopics on every read.
     */
    val swipeTopics: SwipeTopics
        get() = SwipeTopics(null, null, null)
    var savedSwipeTopics: SwipeTopics?
    var topic: String                    // current topic
    var delegate: WeakReference<CardDelegate>?
    var cardstack: CardStack?


    val removalNavigationURL: String
    var webView: WebViewContainer?
    var returningURL: String
    var returningScroll: Point2?
    var blackground: ValidatedLayout?
    var initPageData: String
    val sideSwipeable: Boolean
    /**
     * The weak delegate does not keep its owner alive. Callers must handle a cleared reference, as
     * WebPageCardView does by returning early.
     */
    var lockNavigation: Boolean
    val switcherMenuOpen: Boolean
    var customUrl: String?
    var screenshot: StackedCardView?
    var slideState: CardStackScrollState

    /**
     * These hooks default to no-ops, so pages override only what they use.
     */
    fun onOffsetChanged(pixels: Float) { }
    fun onSlideStateChanged(offset: Float, isSettledHigh: Boolean ) { }

    /**
     * True when the card used the back press itself (a racing card closing its open menu).
     */
    val isReady: Boolean
        get() = false

    /**
     * The default asks the stack to treat the card as opened again.
     */
    fun refresh() {
        delegate?.get()?.onCardOpened(this)
    }
    fun onStart() { }

    /**
     * Runs as the card starts to close: the card releases its views and observers.
     */
    fun onShow() { }

    /**
     * Runs when the card is shown again as the top card.
     */
    fun onHide() { }

    /**
     * Horizontal slide progress of the card (see CardStackHelper.applySlideOffset).
     */
    fun slideTo(offset: Float, animated: Boolean) { }

    /**
     * Steps the card's own navigation one entry back (the racing nav bar).
     */
    fun onPause() { }

    /**
     * Restores the switcher's previous page.
     */
    fun onRemoved() { }

    /**
     * Builds a background layout for this page.
     */
    fun createBackground(context: Context): ValidatedLayout

    fun onDrag(distance: Float) { }

    // Optional lifecycle hooks (no-ops by default)
    fun onCreated() { }
    fun onAttached() { }
    fun onLoaded() { }
    fun onDetached() { }
    fun onDestroyed() { }

    /**
     * The default subscribes with a callback that ignores every update.
     */
    fun loadTopic(topic: String) {
        DataRegistry.dispatcher
            .subscribe(topic, handler = { })
    }

    fun detachWebView(webView: WebViewContainer) { }
    fun prepareWebView(webView: WebViewContainer, adjust: (() -> Unit)?) { }
    /**
     * Every page must supply resolveUrl and onUrlChanged, since they have no defaults.
     */
    fun resolveUrl(webView: BetslipWebView): String
    fun onUrlChanged(url: String, previousURL: String)
}
