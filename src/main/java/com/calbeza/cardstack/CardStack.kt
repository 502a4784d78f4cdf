package com.calbeza.cardstack

import app.theme.ThemeColors
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.LayoutStyle
import com.calbeza.gen6.ui.Component
import com.calbeza.gen6.ui.QuintEasings
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween
import com.calbeza.mainmodule.FooterWebViewHost
import com.calbeza.mainmodule.OverviewCard
import com.calbeza.mainmodule.tabs.mybets.MyBetsCard
import com.calbeza.sportsbook.App
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * Holds a stack of CardPage objects; the last element of cards is the top card. One shared
 * CardStackScrollView is handed from card to card instead of each card owning its own.
 */
open class CardStack constructor() : Component() {

    var top: Float by JData(0f, required = true)
    var left: Float by JData(0f, required = true)
    var bottom: Float? by JData(null)
    var right: Float? by JData(null)
    var scroll: CardStackScrollView? by JData(null)

    /**
     * Null when the stack is empty, so callers that need a top card return early on an empty
     * stack.
     */
    val topCard: CardPage? get() = cards.lastOrNull()

    var totalWidth: Float = 0f

    lateinit var webView: CardStackScrollView
    private var overlay: StackedCardView
    private var touchlayer: CardStackDragView? = null

    val cards:MutableList<CardPage> = mutableListOf()

    init {
        overlay = StackedCardView().apply {
            name = "overlay"
            backgroundColor = ThemeColors.clear.scrim
            isUserInteractionEnabledRecursively = false
            layerMode = Gen6LayerMode.CacheText
            top = 0f
            left = 0f
        }
    }

    fun initWebView() {
        // Builds the shared web view only once; later calls do nothing. Cards already in the stack
        // are prepared against it and their screenshots detached.
        if (!::webView.isInitialized) {
            println("[DEBUG] Initializing webView in CardStack")
            webView = CardStackScrollView().apply {
                this.layerMode = Gen6LayerMode.CacheText
                this.top = this@CardStack.top
                this.left = this@CardStack.left
            }
            webView.height = height
            webView.width = totalWidth
            appendChild(webView)

            for (card in cards) {
                card.prepareWebView(webView, null)
                card.screenshot?.detach()
            }
        }
    }

    internal fun initTouchlayers(){
        // Built only once. It starts hidden and ignores touches; openNextCard enables it when the
        // stack holds exactly one card.
        if (touchlayer == null) {
            println("[DEBUG] Initializing touchlayer in CardStack")
            touchlayer = CardStackDragView().apply{
                this.top = 0f
                this.left = 0f
            }
            touchlayer!!.width = totalWidth
            touchlayer!!.height = height
            touchlayer!!.visible = false
            touchlayer!!.backgroundColor = ThemeColors.clear.scrim
            touchlayer!!.isUserInteractionEnabledRecursively = false
            touchlayer!!.layerMode = Gen6LayerMode.CacheText
            appendChild(touchlayer!!)

            for (card in cards) {
                card.screenshot?.clipRect = ClippingRect(0f, 0f, width, height)
                // Every card must already have a screenshot here; these lines throw if one is
                // missing.
                card.screenshot!!.top = 0f
                card.screenshot!!.left = 0f
            }
        }
    }

    /**
     * Moves each card against the scroll distance since the drag started. Example: touchY 100,
     * touchScrollPosition 40, scrollPosition 70 gives a delta of 30 and y = 70. touchStartfluid
     * must run first to record touchY and touchScrollPosition.
     */
    internal fun updatePositionScroll(scrollPosition: Float) {
        if (cards.isNotEmpty()) {
            for (i in 0..cards.size - 1) {
                val card = cards[i]
                val cardPage:CardPage = if (StackedCardFeatures.freezePage) {
                    val snapshot = card.screenshot
                    // The screenshot shows only while the scroll is above the card's last overlay
                    // position. Either way the card itself is moved below.
                    if (snapshot != null && scrollPosition < card.slideState.lastScrollOverlayPosition) {
                        snapshot.visible = true
                        card
                    } else {
                        snapshot?.visible = false
                        card
                    }
                } else card


                val deltaScrollVsLastScroll:Float = scrollPosition - cardPage.touchScrollPosition
                val newY = cardPage.touchY - deltaScrollVsLastScroll
                cardPage.y = newY
                if(cardPage is MyBetsCard) {
                    // Main view height is scrollHeight plus totalMybetsY, or 0 when totalMybetsY
                    // is 0. Example: 800 + 120 = 920. totalMybetsY and scrollHeight must be
                    // non-null.
                    val calculatedTotalHeight = if(cardPage.totalMybetsY!!.toDouble() != 0.0){
                        (cardPage.webView.scrollHeight!!.toDouble() + cardPage.totalMybetsY!!.toDouble()).toFloat()
                    } else 0f
                    println("[DEBUG] 61009bbe - scrollHeight: ${cardPage.webView.scrollHeight} - totalMybetsY:${cardPage.totalMybetsY}")
                    cardPage.webView.mainViewHeight = calculatedTotalHeight
                }
            }
        }
    }

    /**
     * Records each card's y and scroll position at drag start, as the baseline for
     * updatePositionScroll. Every card must have a scrollState.
     */
    internal fun touchStartfluid(dragStartY: Float) {
        for (i in 0..cards.size - 1) {
            val card = cards[i]
            card.slideState.dragStartY = dragStartY
            card.touchY = card.y
            card.touchScrollPosition = card.slideState.scrollState!!.scrollPosition
        }
    }

    /**
     * Attaches the shared web view to the top card and raises the overlay. Returns null on an
     * empty stack.
     */
    internal fun nextCard(): CardPage? {
        val card = topCard
        if (card != null) {
            card.onWebViewAttached(webView)

            overlay.zIndex = 1
            println("moving overlay1:" + card?.webView?.guid)
            return card
        } else {
            return null
        }
    }

    fun onWebViewReady(scrollView: CardStackScrollView) {
        // Content size is updated before layout so the layout pass sees the new size.
        scrollView.updateContentSize()
        layoutCards {
            this.detachOverlay()
        }
    }

    internal fun layoutCards(callback: (() -> Unit)?) {

        DiskCache.refresh()

        var takeScreenShotCounter: Int = 0

        val onTakeScreenShot: (App.Companion) -> Unit = onTakeScreenShot@{ it: App.Companion ->
            takeScreenShotCounter++
            if (this is MyBetsCard)
                this.updateWebViewHeight()
            if (this is OverviewCard)
                this.refreshFoundationLayout()
            FooterWebViewHost.FooterHostDefaults.updateFooterPadding(webView, true)

            // The height and footer updates above run even when the stack is empty; only the work
            // from here on needs a top card.
            val tc = topCard ?: return@onTakeScreenShot

            // A fully dragged card, at distance 1, gets its end slide progress applied again so it
            // stays at the end position after the relayout.
            if (tc.slideState.dragDistance == 1f) {
                CardStackHelper.applySlideProgress(1f, tc)
            }

            val cSS = tc.screenshot

            cSS?.width = it.usableHeight

            if (takeScreenShotCounter >= 1) {
                cSS?.height = it.heightDp
                cSS?.backgroundColor = ThemeColors.clear.scrim
                cSS?.snapshot?.detach()
                cSS?.snapshot = null
            }

            for (card in cards){
                card.height = this.height
                card.width = it.usableHeight
            }
        }

        // Without snapshots, layoutCards only refreshes the disk cache.
        if (StackedCardFeatures.useSnapshots) {
            App.SCREENSHOT.getOrTakeAsync(this.height, 0.27f, onTakeScreenShot)
        }
    }

    fun onScrollHandler(position: Float) {
        updateScrollState()
    }

    fun onScrollStartHandler() {
        println("[DEBUG] Scroll start detected")
        this.scroll?.onScrollHandler = this::onScrollHandler
        this.scroll?.onScrollStopHandler = this::onScrollStopHandler
    }

    fun onScrollStopHandler() {
        println("[DEBUG] Scroll stop detected")
    }

    fun nextCardFromHandler() {
        this.scroll?.onScrollHandler = this::onScrollHandler
        this.scroll?.onScrollStopHandler = this::onScrollStopHandler
        openNextCard(0f, true)
    }

    internal val nextMenuCallback = {
        println("nextMenuCallback")
        this.nextCardFromHandler()

    }

    internal fun attachMenuHandle(view: CardStackDragView, getsujView: App.View?, mybetsView: App.View?) {
        // indexOfFirst gives -1 when no footer item is active, and then neither offset is written.
        // The index falls back to 0, the getsuj branch, only when the app, footer or list is
        // missing.
        view.onDragStartHandler = {

            val actualActivePageIndex = App.getGetCurrentApp()?.components?.footer?.navigation?.list?.indexOfFirst { it.active } ?: 0

            if(actualActivePageIndex == 1) {
                DataRegistry.dataSource!!.setMybetsScrollOffset = 1332f
            } else if (actualActivePageIndex == 0) {
                DataRegistry.dataSource!!.setGetsujScrollOffset = 1332f
            }

            // Use the swiped view's active state
            val isOrderBetsActive = getsujView?.let {
                it.canTakeScreenshot && it.active
            } ?: false

            val isMyBetsActive = mybetsView?.let {
                it.canTakeScreenshot && it.active
            } ?: false

            if (isOrderBetsActive || isMyBetsActive) {
                // A stack that has not been laid out yet falls back to the initial screen width.
                if (this.width == 0f) this.width = App.initialDimensions.widthDp
                println("MENU DRAG STARTED")

                if(isOrderBetsActive){
                    DataRegistry.dataSource!!.setGetsujScrollOffset = DataRegistry.dataSource!!.setGetsujScrollOffset
                    println("SETTING getsujScrollOffset = ${DataRegistry.dataSource!!.setGetsujScrollOffset}")

                }
            }
        }

        view.onDragStartHandler2 = {
            println("MENU DRAG STARTED2")
            this.nextMenuCallback.invoke()
        }
        view.onDragHandler = {position: Float ->
            this.updatePositionScroll(position)
        }

        // A drag that ends at position 0 does not open a card.
        view.onDragEndHandler2 = { position: Float ->
            if(position != 0f && this.nextMenuCallback!=null) {
                this.nextMenuCallback.invoke()
            }
        }
    }

    internal fun attachMenu(getsujView: App.View?, mybetsView: App.View?) {
        if(touchlayer!= null) {
            attachMenuHandle(touchlayer!!, getsujView, mybetsView)
        }
    }

    /**
     * Index of the top card; -1 for an empty stack.
     */
    fun getStackViewPos(): Int
    {
        val count = cards.size
        return count - 1
    }

    fun nextPageX() {
    }

    fun updateCardXPosition(progress: Float, card: CardPage) {
        CardStackHelper.applySlideProgress(progress, card)
    }

    fun updateScrollState() {
        val top = topCard ?: return
        val scroll = webView
        val state = top.slideState.scrollState ?: return
        CardStackHelper.updateScrollState(top, state, scroll)
    }

    fun openNextCard(initialOffset: Float? = null, forcedScrollPosition: Boolean = false) {

        // Every card is made visible before the top card is chosen.
        cards.forEach { card -> (card as Component).visible = true }

        println("webview open: [${webView?.forwardButtonEnabled}, ${webView?.goBackButtonEnabled}, ${webView?.canGoBack}, ${webView?.canGoForward}, ${webView?.url}]")

        // An empty stack deflates instead of opening.
        val next = nextCard() ?: return deflateCardStack()

        // For the first card, the web view takes the stack height and the touch layer starts
        // taking touches.
        if (next != null && cards.size == 1){
            webView.height = height
            this.top = next!!.marginTop
            touchlayer?.visible = true
            touchlayer?.top = 0f
            touchlayer?.isUserInteractionEnabledRecursively = true
        }

        val scrollState = next.slideState.scrollState

        println("webView.currentUrl:${webView.currentUrl}, next.slideUrl:${next.slideUrl}")

        // Reloads only when the URL differs, so returning to the same page keeps its loaded state.
        // slideUrl must be non-null.
        if (webView.currentUrl != next.slideUrl) {
            webView.loadUrl(next.slideUrl!!)
        } else {
            println("not loading the same url")
        }

        scrollState.scrollPosition = 0f

        // Layout is locked to the web view size before the slide animation runs.
        CardStackHelper.lockCardLayout(next, webView.width, webView.height)

        tween(0.1f, { updateCardXPosition(it, next) }
        )?.onComplete {
            // A card scrolled more than 5 during the 0.1 s slide opens in the Cutting state;
            // otherwise in None.
            if (scrollState.scrollPosition > 5f){
                scrollState.openEntry = CardStackScrollState.OpenSceneState.Cutting
            } else {
                scrollState.openEntry = CardStackScrollState.OpenSceneState.None
            }

            next.slideState.animation = null
            // Elvis binds looser than plus, so this is initialOffset, or else scrollPosition + 15.
            // Example: with no initialOffset and scroll 0 it gives 15. nextCardFromHandler passes
            // 0, which gives 0.
            next.slideState.openScrollState = if (forcedScrollPosition) {
                (initialOffset ?: next.slideState.scrollState!!.scrollPosition + 15f)
            } else null
            next.slideState.side = CardStackScrollState.Side.Right
            next.slideState.dragStartX = 1f
        }
    }

    fun closeCard() {

        webView.onScrollHandler = ::onScrollHandler
        webView.onScrollStopHandler = ::onScrollStopHandler

        val current = topCard ?: return


        this.divider.opacity = 0f
        touchlayer?.left = 0f
        touchlayer?.visible = false

        // Closing the last card shows the native menu again.
        if(cards.size == 1){
            SwipeTouchListener(currentView = this).revealNativeMenu()
        }

        println("webview closed: $current")

        current.onWebViewDetached()
        // topCard is read again after detaching. The shared web view goes to whichever card is on
        // top now.
        val previous = topCard

        if (previous != null)
        {
            println("webview closed: before $previous")
            previous.onWebViewAttached(webView)
            println("webview closed: after $previous")

            if (StackedCardFeatures.useSnapshots) {
                val snapshot = previous.screenshot
                if (snapshot != null) {
                    snapshot.backgroundColor = ThemeColors.clear.scrim
                }
            }
        }

        CardStackHelper.lockCardLayout(current, webView.width, webView.height)

        // Closing runs as a 0.1 s slide. The card is hidden and the stack deflated only after it
        // finishes.
        tween(0.1f, { updateCardXPosition(it, current) }, ::AbortProxy)?.onComplete {
            (current as Component).visible = false
            deflateCardStack()
            // detach it after it has animated closing
            current.screenshot?.detach()

            current.slideState.animation = null
            current.slideState.openScrollState = null
            current.slideState.openOffset = 0f
            webView.width = 0f
        }

        // The shade fades over the same 0.1 s in parallel. Its pane is hidden at the end.
        tween(0.1f,  { updateShadeState(it, current) },  ::AbortProxy)?.onComplete {
            current.slideState.shadePane?.visible = false
        }
    }

    fun deflateCardStack() {
        val currentCount = cards.size
        // Clamped at 0, so the index never goes negative. cards must hold at least one card, or
        // cards[cutIndex] throws.
        val cutIndex = max(currentCount - 1, 0)
        val current = cards[cutIndex]
        CloseLayersAction(current).closeLayers()

        CardStackHelper.deflateCardStack(cardStack = cards)

        if(webView!=null && webView.shouldChangeCharacterModifyValue!=null) {
            webView.shouldChangeCharacterModifyValue = 0f
        }
    }

    /**
     * Order matters: the background is appended before the screenshot so the screenshot lies above
     * it, and then the card is raised above both.
     */
    class BringCardToFrontAction(private val card: CardPage, private val cardStack: CardStack, private val screenshot: StackedCardView) : () -> Unit {
        override fun invoke() {
            card.blackground?.let(cardStack::appendChild)
            cardStack.appendChild(screenshot)
            (card as Component).bringToFront()
            (card as Component).visible = true
            attachTouchListener(cardStack, SwipeTouchListener(cardStack))
        }

    }

    class CloseLayersAction(private val card: CardPage) : () -> Unit {
        override fun invoke() {
            (card as Component).detach()
            card.screenshot?.detach()
            card.blackground?.detach()
        }
    }

    /**
     * A card with side None has x reset, and completion waits 0.1 s. Any other side completes at
     * once. Side is reset to None only after it has been read.
     */
    class SlideToPositionAction(private val card: CardPage, private val position: Float, private val cardStack: CardStack) : () -> Unit {
        override fun invoke() {
            card.y = position
            if (card.slideState.side == CardStackScrollState.Side.None) {
                card.x = 0f
                after(0.1f, SlideEndAction(cardStack, card))
            } else {
                completeCardSlide(cardStack, card)
            }
            DataRegistry.dataSource?.editBetsModule?.style = LayoutStyle.Card
            card.slideState.side = CardStackScrollState.Side.None
        }

        private class SlideEndAction(private val cardStack: CardStack, private val card: CardPage) : () -> Unit {
            override fun invoke() {
                completeCardSlide(cardStack, card)
            }
        }
    }

    class LayoutCardsAction(private val cardStack: CardStack, private val counter: Ref.IntRef, private val callback: () -> Unit, private val list: MutableList<String>) : () -> Unit {
        override fun invoke() {
            layoutCardsWith(cardStack, counter, callback, list)
        }
    }

    internal class InvokeCallbackAction(private val callback: () -> Unit) : () -> Unit {
        override fun invoke() {
            callback()
        }
    }

    companion object {
        private fun attachTouchListener(stack: CardStack, listener: SwipeTouchListener) {
        }

        /**
         * Shade opacity scales linearly with progress. Example: progress 0.5 gives half of
         * shadeOpacity.
         */
        private fun updateShadeState(progress: Float, card: CardPage) {
            card.slideState.shadePane?.opacity = progress * StackedCardConfig.shadeOpacity
        }

        /**
         * Does nothing without a top card.
         */
        private fun layoutCardsWith(cardStack: CardStack, counter: Ref.IntRef, callback: () -> Unit, list: MutableList<String>) {
            val top = cardStack.topCard ?: return
            val borderRadius = cardStack.borderRadius
            val width = cardStack.totalWidth


            // top card offsets
            top.top = 0f

            if(cardStack.webView!=null) {
                // Stores the current scroll Y so ApplyReturningScrollAction can restore it later.
                top.returningScroll = Point2D(0f,parseFloat(cardStack.webView.getScrollY())!!)
                println("top.returningScroll = " + top.returningScroll!!.y)
            } else {
                top.returningScroll = null
            }

            top.left = 0f

            top.repositionScrollOffset = 0f

            // Style defaults are captured only once, and only after the width is known. Later
            // relayouts therefore cannot overwrite the stored originals.
            if(width!=0f && !top.defaultsLoaded){
                println("{top.defaultsLoaded = true}")
                top.defaultsLoaded = true

                top.defaultStylesBorderRadius = top.style.borderRadius
                top.defaultStylesLeft = top.style.left
                top.defaultStylesWidth = top.style.width
            }


            top.borderRadius = borderRadius
            top.width = width


            // Rebuilt from scratch with scene ids in stack order, bottom card first.
            list.clear()
            for (card in cardStack.cards) {
                list += card.slideState.sceneId
            }

            for (card in cardStack.cards) {
                card.takeScreenshot(null)
                card.height = cardStack.height
                card.width = masterAppHeight
            }

            val colour = ThemeColors.clear.scrim

            // Old snapshots are dropped and the screenshot views hidden, so a stale image is not
            // shown after relayout.
            for (card in cardStack.cards) {
                if (StackedCardFeatures.useSnapshots) {
                    val s = card.screenshot
                    if(s!=null){
                        s.snapshot?.detach()
                        s.backgroundColor = colour
                        s.snapshot = null
                        s.visible = false
                    }
                }
            }


            (cardStack.topCard as? Component)?.bringToFront()
            cardStack.topCard?.blackground?.visible = true
        }

        private fun completeCardSlide(cardStack: CardStack, card: CardPage) {
            card.slideState.shadePane?.opacity = StackedCardConfig.shadeOpacity
        }

        private class CardOffsetHandler(private val card: CardPage, private val offset: Float) : (Float) -> Unit {
            override fun invoke(p1: Float) {

                // The snapshot display follows the raw position, while the card follows it minus
                // the offset.
                val sdb = card.slideState.snapshotCache.current?.display
                if(sdb!=null)
                    sdb!!.x = p1

                // The offset is taken toward zero on either side. Example: offset 20 turns 50 into
                // 30 and -50 into -30.
                val currentXPosition = if (p1 >= 0) p1 - offset else p1 + offset
                card.x = currentXPosition
            }
        }

        private class ClearSlideStateAction(private val card: CardPage) : () -> Unit {
            override fun invoke() {
                card.slideState.animation = null
                DataRegistry.dataSource?.editBetsModule?.style = LayoutStyle.Card
            }
        }

        private class ConstantFloatSupplier(private val value: Float) : () -> Float {
            override fun invoke(): Float = value
        }

        private class EnableSlideAction(private val card: CardPage) : () -> Unit {
            override fun invoke() {
                card.slideState.dragging = true
            }
        }

        private class InvokeCallbackActionD(private val callback: () -> Unit) : () -> Unit {
            override fun invoke() {
                callback()
            }
        }

        private class InvokeCallbackActionC(private val callback: () -> Unit) : () -> Unit {
            override fun invoke() {
                callback()
            }
        }

        private class InvokeCallbackActionB(private val callback: () -> Unit) : () -> Unit {
            override fun invoke() {
                callback()
            }
        }

        private class NumberToFloatSupplier(private val number: Number) : () -> Float {
            override fun invoke(): Float = number.toFloat()
        }

        private object ZeroFloatSupplier : () -> Float {
            override fun invoke(): Float = 0f
        }

        private object OneFloatSupplier : () -> Float {
            override fun invoke(): Float = 1f
        }

        private object ZeroFloatSupplierC : () -> Float {
            override fun invoke(): Float = 0f
        }

        private object ZeroFloatSupplierB : () -> Float {
            override fun invoke(): Float = 0f
        }

        private object OneFloatSupplierB : () -> Float {
            override fun invoke(): Float = 1f
        }

        private class CardXHandlerB(private val card: CardPage) : (Float) -> Unit {
            override fun invoke(p1: Float) {
                CardStackHelper.applySlideProgress(p1, card)
            }
        }

        private class SlideProgressSupplier(private val card: CardPage) : () -> Float {
            override fun invoke(): Float = card.slideState.dragDistance
        }

        private class ConstantIntFloat(private val value: Int) : () -> Float {
            override fun invoke(): Float = value.toFloat()
        }

        private class ConstantFloat(private val value: Float) : () -> Float {
            override fun invoke(): Float = value
        }

        private class CardXHandler(private val card: CardPage) : (Float) -> Unit {
            override fun invoke(p1: Float) {
                CardStackHelper.applySlideProgress(p1, card)
            }
        }

        private object IgnoreCardViewAction : (TapEvent) -> Unit {
            override fun invoke(p1: TapEvent) {
            }
        }

        private class ApplyReturningScrollAction(private val cardStack: CardStack, private val card: CardPage) : () -> Unit {
            override fun invoke() {
                cardStack.webView.setScrollY2(card.returningScroll?.y)
            }
        }

        private class ClearSlideStateActionB(private val card: CardPage) : () -> Unit {
            override fun invoke() {
                card.slideState.animation = null
                DataRegistry.dataSource?.editBetsModule?.style = LayoutStyle.Card
            }
        }

        private class FinishSlideProxyA(private val card: CardPage) : () -> Unit {
            override fun invoke() {
                card.slideState.animation = null
                DataRegistry.dataSource?.editBetsModule?.style = LayoutStyle.Card
            }
        }

        private class HandleScrollAction(private val cardStack: CardStack) : () -> Unit {
            override fun invoke() {
                cardStack.updateScrollState()
            }
        }

        /**
         * Scrolls to the top now, and again once the web view reports ready, since content loaded
         * later could move the scroll.
         */
        private class ScrollAndListenAction(private val cardStack: CardStack) : () -> Unit {
            override fun invoke() {
                cardStack.webView.scrollToOffset(0, false)

                cardStack.webView.addReadyCallback(ResetScrollAction(cardStack))
            }

            class ResetScrollAction(private val cardStack: CardStack) : () -> Unit {
                override fun invoke() {
                    cardStack.webView.scrollToOffset(0, false)
                }
            }
        }

        private class FinishSlideAction(private val card: CardPage) : () -> Unit {
            override fun invoke() {
                card.slideState.animation = null
                DataRegistry.dataSource?.editBetsModule?.style = LayoutStyle.Card
            }
        }

        private class PositionHandler(private val card: CardPage) : (Float) -> Unit {
            override fun invoke(p1: Float) {
                CardStackHelper.applySlideProgress(p1, card)
            }
        }


        private class OpenCardAction(private val card: CardPage?, private val cardStack: CardStack, private val nextCard: CardPage) : () -> Unit {
            override fun invoke() {
                // With no card, the web view is treated as freshly ready; otherwise it is
                // reattached to that card.
                if(card == null)
                    cardStack.onWebViewReady(cardStack.webView!!)
                else
                    card!!.onWebViewAttached(cardStack.webView)

                // Slides the next card from progress 0 to 1 over 0.6 s with a quint-out curve. The
                // animation reference is cleared when it finishes.
                nextCard.slideState.animation = tween(PositionHandler(nextCard),
                    ZeroFloatSupplier,
                    OneFloatSupplier,
                    0.6f,
                    QuintEasings.quintOut,
                    0.025f)?.onComplete(FinishSlideAction(nextCard))
                nextCard.prepareWebView(cardStack.webView, ScrollAndListenAction(cardStack))
                attachTouchListener(cardStack, SwipeTouchListener(cardStack))
                nextCard.webView?.onScrollHandler = HandleScrollAction(cardStack)
            }

        }
    }
}
