/*
 * Keeps a stack of card pages over a foundation container and moves one shared BetslipWebView
 * between the foundation and whichever card is on top. pushCard copies the current page's topic,
 * endpoint, page data and scroll onto a new card, puts a background and a screenshot behind it,
 * and slides it up from below the screen. dismissCard and verticalPan slide a card down,
 * prepareCardRemoval hands the web view back to the card beneath (or the foundation), and
 * finishCardRemoval detaches the card's views. SwipeTouchListener, fed from isTouchPassable,
 * decides whether a gesture is vertical or horizontal and drives verticalPan or horizontalPan;
 * horizontal swipes load neighbouring topics and reuse cached snapshots. Each open, swipe and
 * in-page navigation is recorded in cardNavigationOrder, which navigateBack pops to undo them,
 * replaying recorded swipes through swipeTopCard.
 */
package com.calbeza.cardstack

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.calbeza.atozmenumodule.AtoZMenuView3
import com.calbeza.cardstack.CardStackScrollState.Orientation
import com.calbeza.cardstack.CardStackScrollState.CachedSnapshot
import com.calbeza.cardstack.CardStackScrollState.Side
import com.calbeza.footermodule.FooterModule
import com.calbeza.gen6.data.CompositeStem
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.LayoutStyle
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.reporting.ReportingStore
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Easing
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Easings4
import com.calbeza.gen6.ui.ElasticEasings
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.LayoutSpec
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.LayoutItem
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.fromPixels
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.ui.x
import com.calbeza.gen6.ui.y
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.gen6.util.CounterKey
import com.calbeza.gen6.util.CounterLogger
import com.calbeza.gen6.util.DateFormats
import com.calbeza.gen6.validation.ValidationManager
import com.calbeza.racingswitcher.PageNavigator
import com.calbeza.sportsbook.App
import app.theme.ThemeColors
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

/**
 * Receives callbacks as CardDelegate and CardStackListener. createChildren also makes it the
 * shared web view's delegate, so URL changes arrive in onCardParamsChanged.
 */
open class CardStack(context: Context) : LayoutContainer(context), CardDelegate,
    CardStackListener {

    /**
     * When set, onCardParamsChanged builds this type through its primary constructor with the
     * context, and the cardRoutes lookup is not used.
     */
    var cardType: KClass<out CardPage>? = null

    /**
     * Set true when a horizontal swipe starts loading another page. It is cleared when the dim
     * view fades out or when a card removal completes.
     */
    var swiping: Boolean = false

    /**
     * Captured in onCardClosed. pushCard uses it as the backdrop for most card types instead of
     * taking a fresh bitmap.
     */
    var screenshot: Bitmap? = null

    /**
     * While null, isTouchPassable forwards no touches, so swipes are off. It is created once a
     * card has fully opened and cleared when a card starts closing.
     */
    private var touchListener: SwipeTouchListener? = null

    /**
     * True while SwipeTouchListener is driving a vertical pan. updateTopCardPosition leaves the
     * card alone while it is set.
     */
    private var panning: Boolean = false

    /**
     * Raw X of the touch where the current horizontal pan began. The Changed step measures the
     * drag from it.
     */
    var startPan: Point2? = null

    /**
     * Bumped each time a swipe changes which page is loaded. Deferred scroll restores capture the
     * value and do nothing if it has moved on since.
     */
    var navigationID: Int = 0

    /**
     * Card that the entry popped by navigateBack acts on; it is taken from the top of the stack.
     */
    private var horizontalCard: CardPage? = null

    /**
     * While true, onCardParamsChanged records no in-page navigation. finishCardRemoval and
     * clearCards set it back to false.
     */
    var fromBackButton = false

    /**
     * Receives the card's saved current topic at the start of each live horizontal pan; replayed
     * swipes add nothing.
     */
    var cardTopicArray = ArrayList<String>()

    /*
    Map route -> card type opened for it
     */
    private val cardRoutes: Map<String, KClass<out CardPage>> = mapOf(
        "#AU#B6#" to SwitcherCardStack::class,
        "#AN#B6#" to SwitcherCardStack::class,
        "#AC#B2#" to RacingCardView::class,
        "#AA#B2#" to RacingCardView::class,
        "#AC#B4#" to RacingCardView::class,
        "#AA#B4#" to RacingCardView::class,
        "#AC#B73#" to RacingCardView::class,
        "#AA#B73#" to RacingCardView::class,
        "#AC#B85#" to RacingCardView::class,
        "#AA#B85#" to RacingCardView::class,
        "#AC#B88#" to RacingCardView::class,
        "#AA#B88#" to RacingCardView::class
    )

    /**
     * Bottom layer of the stack. It holds the web view whenever no card holds it, plus any views
     * added through addFoundationView.
     */
    var foundation = LayoutContainer(context)

    /**
     * Its delegate is pointed at the web view whenever the stack is restored or a card is
     * refreshed.
     */
    open val footer = FooterModule(context)

    /**
     * The setter passes the value to the foundation before storing it, so the foundation picks up
     * a new layout at once. setupLayout reapplies the stored value.
     */
    var foundationLayout: LayoutSpec = verticalLayout()
        set(value) {
            foundation.layout = value
            field = value
        }

    /**
     * Ordered bottom to top, so the last entry is the visible card. Its size is also the index
     * used in the navigation record.
     */
    var cards: MutableList<CardPage> = mutableListOf()

    /**
     * One web view shared by the whole stack. It is handed to the top card through prepareWebView
     * and taken back through detachWebView and attachWebView.
     */
    val webView: BetslipWebView = BetslipWebView(context)

    /**
     * Captures the digits between a "C" and the next "#". For example, "#IP#C17#" gives group 1 =
     * "17", which getFinalPageData compares with stem labels.
     */
    private val pageDataPattern = Regex("C([0-9]+)#")

    /**
     * Kinds of entries kept in cardNavigationOrder. navigateBack switches on each kind to undo it.
     */
    enum class NavigationDirection {
        Open,
        Left,
        Right,
        WebviewCardBack,
        SwitcherOpen,
        SwitcherClose,
        AtoZMenuOpen,
        AtoZMenuClose,
        CardInteraction,
        RacingNavBar,
        Blank
    }

    /**
     * Null when the stack is empty; otherwise the last card added.
     */
    val topCard: CardPage?
        get() = if (cards.size > 0) cards[cards.size - 1] else null

    /**
     * Opens a card on top of the stack. It copies context from the web view's current URL onto the
     * card, registers the card, records an Open event, and stacks a background, a screenshot and
     * then the card. The web view hand-over and the 0.35s slide-up are deferred to the next
     * validation pass.
     */
    fun pushCard(card: CardPage) {
        //Get the last card added to the stack
        val lastCard = topCard

        // The card beneath has its running slide cancelled on the next validation pass, not at
        // once.
        if (lastCard != null) {
            ValidationManager.instance.invokeLater {
                lastCard.slideState.animation?.cancel()
            }
        }

        //Save the return url for the next card
        card.returningURL = card.resolveUrl(webView)

        // The parameter block is the segment after the first "+". For example, "page#/A/B+T;E"
        // gives "T;E". Without a "+", no topic or endpoint is copied.
        val url = webView.currentURL.split("+")

        if (url.size > 1) {
            val parameters = url[1]

            val charset = Charset.forName("UTF-8")
            // Parsed as UTF-8 bytes with "+" as the separator. Only the first parsed item's topic
            // and endpoint are copied to the card.
            val pageDataItems = CardStackHelper.logger.parse(parameters.toByteArray(charset), "+")

            if (pageDataItems.isNotEmpty()) {
                pageDataItems[0].data?.get(HashedValue.topic)?.let { card.topic = it }
                pageDataItems[0].data?.get(HashedValue.endpoint)?.let { card.customUrl = it }
            }
        }

        // Stays empty unless the hash segment holds both a "+" and a "/" before it. For example,
        // "x#/AC/B2/+P" gives subSplit "/AC/B2/", then pageData "#AC#B2#", and any "%5E" becomes
        // "^".
        var pageData = ""

        if (webView.currentURL.contains("#")) {
            val baseFeedSplit = webView.currentURL.split("#")

            if (baseFeedSplit.size > 1) {
                val subFeature = baseFeedSplit[1]
                if (subFeature.contains("+")) {
                    val subSplit = subFeature.split("+")[0]
                    if (subSplit.contains("/")) {
                        pageData = subSplit.replace("/", "#")
                    }
                    pageData = pageData.replace("%5E", "^")
                }
            }
        }

        // verticalPan includes this value in its report when the card has no web view.
        card.initPageData = pageData

        // prepareCardRemoval restores this scroll on the page beneath when the card closes.
        card.returningScroll = webView.scrollOffset

        // The slide starts from the card beneath's y, or 0 when this is the first card.
        card.slideState.startY = lastCard?.y?.toInt() ?: 0

        // The card holds its delegate through a weak reference, so it does not keep the stack
        // alive.
        card.delegate = WeakReference(this)

        // Added before addCardEvent runs, so the Open event is filed under the new card's index
        // (cards.size after the add).
        cards.add(card)

        card.cardstack = this

        addCardEvent(NavigationDirection.Open)

        //Add the blackground behind the card
        val blackground = BlackgroundCard(context)
        // The background is appended before the screenshot and the card, the same order
        // BringCardToFrontAction uses, and it matches the stack's height.
        blackground.percentWidth = WidthFraction.Full.value
        blackground.height = height
        appendChild(blackground)
        card.blackground = blackground

        //Add the screenshot of the current content behind the card
        val bgView = StackedCardView(context)
        val cachedScreenshot = screenshot
        // The saved screenshot is reused only when one exists and the card is not a WebCard,
        // CardWebPage or GamesCard; otherwise the current content is captured now.
        if (card !is WebCard && card !is CardWebPage && card !is GamesCard && cachedScreenshot != null) {
            bgView.snapshot = BitmapView.create(cachedScreenshot, context)
        } else {
            bgView.snapshot = BitmapView.create(captureBitmap(), context)
        }

        // The screenshot follows the card beneath's y. It is kept out of layout so the position
        // set here is not overwritten.
        bgView.cardY = lastCard?.y?.toInt() ?: 0
        bgView.height = height
        bgView.width = width
        bgView.snapshot?.preserve = true
        bgView.includeInLayout = false
        bgView.clipsToBounds = false
        bgView.snapshot?.pool = true

        card.screenshot = bgView
        appendChild(bgView)

        //Start the new card below the screen
        card.y = App.heightDp
        // The card fills the stack but is excluded from layout, so only the slide animation and
        // updateTopCardPosition move it from its start below the screen.
        card.height = height
        card.width = width
        card.includeInLayout = false
        appendChild(card as ValidatedLayout)

        ValidationManager.instance.invokeLater {
            // The shared web view goes to the new card (the foundation lets it go for the first
            // card), scrolled to the top, as prepareCardRemoval hands it back. Run here, not while
            // the web view is telling its delegates of the page that asked for the card.
            if (lastCard == null) onWebViewReady(webView)
            // The card beneath stops hearing the web view until it is on top again.
            (lastCard as? ViewEventListener)?.let { webView.removeDelegate(it) }
            // The new card gets the web view, and once it is ready the page scrolls back to the
            // top.
            card.prepareWebView(webView) { webView.scrollToOffset(0, false) }
            // Drives the slide progress from 0 to 1. dismissCard runs the same tween in reverse.
            card.slideState.animation = tween(
                { CardStackHelper.applySlideProgress(it, card) },
                { 0f },
                { 1f },
                0.35f,
                Easings3.easeOutCubic
            ).onComplete {
                // Swipe handling begins only after the card has fully opened. isTouchPassable
                // forwards nothing while touchListener is null. The finished slide is cleared so
                // the card can be dismissed and follow the page scroll.
                touchListener = SwipeTouchListener(this)
                card.slideState.animation = null
            }
        }
    }

    /**
     * @param isNext is the direction of the card to slide true is left & false is right
     */
    private fun slideInCard(card: CardPage, isNext: Boolean) {
        //make sure card is in the correct state before we slide
        resetCardPosition(card)

        // Counted the same way as at the start of a horizontal pan.
        card.slideState.incrementInteractionCount()

        //Get access page topics for forward/ back buttons
        card.slideState.topics = card.swipeTopics

        // The current page is cached as the primary snapshot with its scroll and URL, so the tween
        // can slide it out while the card moves.
        val blackground = card.createBackground(context)

        card.slideState.snapshotCache.primarySnapshot =
            CachedSnapshot(blackground, webView.scrollOffset, webView.currentURL)


        blackground.y = card.y
        appendChild(blackground)

        DataRegistry.dataSource?.editBetsModule?.setLayout(webView)

        // Travel distance is the screen width plus maxVisibleCards. For example, 400 + 3 gives
        // 403, so isNext targets 403 and the other direction targets -403.
        val distanceAdjustment = App.screenWidth + card.slideState.maxVisibleCards

        val target = if (isNext) distanceAdjustment else 0 - distanceAdjustment

        card.slideState.animation = tween(
            { value ->
                card.slideState.snapshotCache.primarySnapshot?.display?.x = value
                // The offset passed on is -value / distance, so progress runs from 0 to -1 for
                // next and from 0 to 1 for previous.
                CardStackHelper.applySlideOffset(value / distanceAdjustment * -1, card, false)
            },
            { 0f },
            { target },
            0.5f,
            Easings3.easeOutCubic
        ).onComplete {
            // On completion the card goes back to x = 0 with its primary snapshot dropped, and the
            // bets module returns to the Card style.
            resetCardPosition(card)
            card.slideState.animation = null
            DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Card)
        }
    }

    /**
     * A topic without "#IP#" is returned unchanged, and null or empty gives null. Other topics are
     * resolved through the in-play stem for the user's language and zone; null results at any step
     * mean nothing to load.
     */
    private fun getFinalPageData(topicValue: String?): String? {
        if (topicValue.isNullOrEmpty()) return null

        if (!topicValue.contains("#IP#")) return topicValue

        val currentEventData: Stem = DataRegistry.stemStore.getStem(
            "OVInPlay_" + DataRegistry.userSettings.languageId + "_" + DataRegistry.userSettings.zoneId
        ) ?: return null

        val matches = pageDataPattern.find(topicValue) ?: return null
        val matchIds = matches.groupValues

        // The pattern has one group, so a match carries the captured digits at index 1.
        if (matchIds.size > 1) {
            val matchedCompetition = matchIds[1]

            // Only the first child whose label equals the captured digits is searched. Its result
            // is returned even when null, so later children with the same label are never tried.
            for (childEventData in currentEventData.children) {
                val sub = childEventData.data
                if (sub.get(HashedValue.label) != matchedCompetition) {
                    continue
                }
                return findMatchingPageData(childEventData, topicValue)
            }
        }

        return null
    }

    /**
     * Depth-first search of the stem tree. CompositeStem nodes are tested and not descended into.
     * A match needs topicValue to equal "#IP#EV" + eventKey + "#" and yields "6V" followed by the
     * value key, or just "6V" when the key is absent.
     */
    private fun findMatchingPageData(currentStem: Stem, topicValue: String): String? {
        for (child in currentStem.children) {
            if (child is CompositeStem) {
                if (topicValue == "#IP#EV" + child.data.get(HashedValue.eventKey()) + "#") {
                    val attributes = child.data
                    return "6V" + (attributes.get(HashedValue.valueKey) ?: "")
                }
                continue
            }
            val pageData = findMatchingPageData(child, topicValue) ?: continue
            return pageData
        }

        return null
    }

    /**
     * Loads the resolved topic into the card; does nothing when the topic does not resolve.
     */
    private fun applySwipeTopic(
        topicValue: String?,
        card: CardPage,
    ) {
        val topic = getFinalPageData(topicValue)
        topic?.let {
            card.loadTopic(it)
        }
    }

    /**
     * Subscribes the dispatcher to the resolved topic with a no-op handler. It is used on saved
     * neighbour topics when a card is added, removed or cleared.
     */
    private fun applySwipeTopics(
        topicValue: String?,
    ) {
        val topic = getFinalPageData(topicValue)
        topic?.let {
            DataRegistry.dispatcher.subscribe(it) { }
        }
    }

    /**
     * Files an event under the current session at index cards.size. An empty session first gets
     * two lists (index 0 for the foundation and index 1). At most one list is appended per call,
     * so cards.size may be at most one past the session's last index.
     */
    fun addCardEvent(direction: NavigationDirection, url: String = "") {
        if (cardNavigationOrder.isEmpty()) {
            startNavigationRecord()
        }

        val pair = Pair(direction, url)

        if (cardNavigationOrder[cardNavigationOrder.lastIndex].isEmpty()) {
            cardNavigationOrder[cardNavigationOrder.size - 1].add(arrayListOf())
            cardNavigationOrder[cardNavigationOrder.size - 1].add(arrayListOf())
        }

        if (cardNavigationOrder[cardNavigationOrder.lastIndex].size <= cards.size) {
            cardNavigationOrder[cardNavigationOrder.lastIndex].add(arrayListOf())
        }

        cardNavigationOrder[cardNavigationOrder.lastIndex][cards.size].add(pair)

        //Clear Reporting Store
        if (ReportingStore.entries.size > 20) {
            ReportingStore.entries.remove(ReportingStore.entries.keys.first())
        }

        //Add Cardstack Interactions to Reporting
        ReportingStore.entries[DateFormats.formatWithPattern(
            Calendar.getInstance().time,
            DateFormats.DateFormatPattern.HoursMinsSeconds
        )] =
            "CARDSTACK: ${javaClass.canonicalName ?: ""} URL: ${webView.currentURL}"
    }

    /**
     * Reloads every page in the stack from the bottom up, waiting for each render to end, then
     * sets the Card style and calls whenCompleted. With no cards, it only waits for one render
     * end.
     */
    open fun loadNavigationStack(whenCompleted: () -> Unit) {
        var index = 0
        val urls = webView.url.split("#")

        fun restoreNextCard() {
            // Runs for index 0 to cards.size inclusive. With two cards this loads cards[0]'s
            // returning page, then cards[1]'s, then the web view's own hash.
            if (cards.size > 0 && index <= cards.size) {
                footer.delegate = webView
                // The callback is registered before the load so it fires for this page's render
                // end and then advances to the next page.
                webView.afterRenderEnd {
                    if (index > 0) {
                        // Every page after the first is followed by the PushContext script call
                        // before the next step.
                        webView.evaluateScript(JsMethodRegistry.findMethodName(NativeCallback.PushContext) + "()", null)
                    }
                    index++
                    restoreNextCard()
                }

                // For the final step (index == cards.size), the top card's height and refresh are
                // applied.
                var card = cards[cards.size - 1]
                if (index < cards.size) {
                    card = cards[index]
                    // A returning URL without a "#" reloads the web view's full URL instead of a
                    // hash.
                    if (!card.returningURL.contains("#")) {
                        webView.loadFullUrl(webView.url)
                    } else {
                        webView.loadHash(card.returningURL.split("#")[1])
                    }
                } else if (urls.size > 1) {
                    webView.loadHash(urls[1])
                } else {
                    webView.loadFullUrl(webView.url)
                }
                card.height = height
                card.refresh()
                return
            }

            DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Card)
            whenCompleted()
        }

        // The page beneath the top card is loaded first. The chain then waits for two render ends
        // before restoreNextCard starts.
        if (cards.size > 0 && urls.size > 0) {
            val returningURL = cards.lastOrNull()?.returningURL
            val returningSplit = (returningURL ?: webView.url).split("#")
            if (returningSplit.size > 1) {
                webView.loadHash(returningSplit[1])
                footer.delegate = webView
                webView.afterRenderEnd {
                    webView.afterRenderEnd { restoreNextCard() }
                }
            } else {
                webView.afterRenderEnd { restoreNextCard() }
            }
        } else {
            footer.delegate = webView
            webView.afterRenderEnd { whenCompleted() }
        }
    }

    /**
     * Navigation history used when navigating back.
     * The first dimension is a record per card stack session, the second holds an entry per card index
     * (index 0 is the foundation) and the third holds the navigation events recorded at that index.
     */
    private val cardNavigationOrder: ArrayList<ArrayList<ArrayList<Pair<NavigationDirection, String>>>> =
        ArrayList()

    /**
     * Kind of the entry most recently popped by navigateBack.
     */
    private var navigationDirection = NavigationDirection.Blank

    /**
     * URL stored with that entry; empty when none was recorded.
     */
    private var navigationURL = ""

    /**
     * Undoes the most recent recorded navigation at the current card index and returns true when
     * it handled the back step. False means nothing is left to undo: no sessions, no list at this
     * index, or an exhausted list, which also removes the session.
     */
    fun navigateBack(): Boolean {
        if (cardNavigationOrder.isEmpty()) {
            return false
        }

        val lastItem = cards.size

        // Returns false when the session has no list for the current card count.
        if (lastItem >= cardNavigationOrder[cardNavigationOrder.lastIndex].size) {
            return false
        }

        // This branch is reached only when the list at this index exists, so the else case means
        // that list is empty.
        if (!(cardNavigationOrder[cardNavigationOrder.size - 1].isEmpty() || cardNavigationOrder[cardNavigationOrder.size - 1][cards.size].isEmpty())) {
            val cardBackStack = cardNavigationOrder[cardNavigationOrder.size - 1][cards.size]
            val lastNavigation = cardBackStack.removeAt(cardBackStack.lastIndex)
            navigationDirection = lastNavigation.first
            navigationURL = lastNavigation.second

            // Open, Left, Right, WebviewCardBack, the switcher kinds and RacingNavBar act on the
            // top card, so it is captured here.
            if (navigationDirection != NavigationDirection.CardInteraction &&
                navigationDirection != NavigationDirection.AtoZMenuClose &&
                navigationDirection != NavigationDirection.AtoZMenuOpen &&
                navigationDirection != NavigationDirection.Blank
            ) {
                if (cards.isEmpty()) return false

                horizontalCard = cards.last()
            }
        } else {
            // Reached the end of the stack
            cardNavigationOrder.removeAt(cardNavigationOrder.size - 1)
            return false
        }

        when (navigationDirection) {
            // Blank entries are only markers, so the next older entry is popped instead.
            NavigationDirection.Blank -> return navigateBack()

            // A recorded Left is undone by a replayed fling to the right: isNext false gives
            // velocity -1100, which horizontalPan's Ended step treats as Right.
            NavigationDirection.Left -> {
                return swipeTopCard(this, false)
            }

            // A recorded Right is undone the other way: +1100 makes Ended take the Left branch.
            NavigationDirection.Right -> {
                return swipeTopCard(this, true)
            }

            // Routes through onCardOpened(card), which dismisses the card unless its navigation is
            // locked.
            NavigationDirection.Open -> horizontalCard?.let { onCardOpened(it) }

            NavigationDirection.WebviewCardBack -> {
                // Returns whatever the WebCard's own back step reports.
                return if (horizontalCard is WebCard) {
                    (horizontalCard as WebCard).goBack()
                } else {
                    false
                }
            }

            NavigationDirection.CardInteraction -> {
                // Reloads the URL that was current before the interaction, or falls back to the
                // web view's history.
                if (navigationURL.isNotEmpty()) {
                    webView.loadFullUrl(navigationURL)
                } else {
                    webView.goBack()
                }

                // If the last navigation array is empty remove it.
                if (cardNavigationOrder[cardNavigationOrder.size - 1][cards.size].isEmpty()) {
                    cardNavigationOrder[cardNavigationOrder.size - 1].removeAt(cards.size)
                }
            }

            // A recorded SwitcherClose (a page picked in the card's switcher) goes back to the page
            // before the pick: the one recorded with it, else the racing switcher's own back step.
            // A recorded SwitcherOpen closes the menu, or, when none is open, goes on to the entry
            // before it.
            NavigationDirection.SwitcherClose -> if (navigationURL.isNotEmpty()) {
                horizontalCard?.onUrlChanged(navigationURL, navigationURL)
            } else {
                (horizontalCard as? PageNavigator)?.onRefresh()
            }

            // A card that is not ready has nothing to close, so the back step moves on to the
            // entry before it.
            NavigationDirection.SwitcherOpen -> if (horizontalCard?.isReady != true) return navigateBack()

            NavigationDirection.AtoZMenuOpen, NavigationDirection.AtoZMenuClose -> AtoZMenuView3.navigateBack()

            NavigationDirection.RacingNavBar -> {
                // The top card is paused to undo a racing nav bar step.
                horizontalCard?.onPause()
            }
        }

        // Reached for the kinds that do not return their own result.
        return true
    }

    /**
     * Posts the dismissal to the main looper so it runs after the current event finishes. Returns
     * false when there is no card.
     */
    fun scheduleTopCardDismiss(): Boolean {
        val card = topCard ?: return false

        Handler(Looper.getMainLooper()).post {
            dismissCard(card)
        }
        return true
    }

    /**
     * Slides the card down from progress 1 to 0. prepareCardRemoval runs right after the tween is
     * set up, and finishCardRemoval runs when the tween completes.
     */
    private fun dismissCard(card: CardPage) {
        //Ignore while the card is animating
        if (card.slideState.animation != null) return

        // The bets module takes the shared web view's layout only when the card shows the same
        // URL.
        if (card.webView?.currentURL == webView.currentURL) {
            DataRegistry.dataSource?.editBetsModule?.setLayout(webView)
        }

        card.slideState.animation = tween(
            { CardStackHelper.applySlideProgress(it, card) },
            { 1f },
            { 0f },
            0.35f,
            Easings3.easeOutCubic
        ).onComplete {
            finishCardRemoval(card)
        }

        prepareCardRemoval(card)
    }

    /**
     * Hands the shared web view back from the closing card: swipes stop, the card's snapshot cache
     * is cleared after the next render, saved neighbour topics are resubscribed, and the page
     * beneath is reloaded. The card beneath gets the web view, or the foundation does when this
     * was the only card.
     */
    private fun prepareCardRemoval(card: CardPage) {
        webView.allowScrolling = (true)
        card.detachWebView(webView)
        touchListener = null
        card.slideState.closing = true
        // Deferred to the next render end, so cached snapshots stay available until the page
        // beneath has drawn.
        webView.afterRenderEnd { card.slideState.snapshotCache.clearAll() }
        card.onShow()

        card.savedSwipeTopics?.let {
            applySwipeTopics(it.left)
            applySwipeTopics(it.right)
        }

        // Restores the scroll that was saved when the card was pushed. After the next render, the
        // top card is realigned to it.
        val restoreScroll = {
            webView.setScrollY(card.returningScroll?.y)
            webView.afterRenderEnd { updateTopCardPosition() }
        }

        // A hashed returning URL loads the card's removal hash; otherwise the current URL is
        // reloaded.
        if (card.returningURL.contains("#")) {
            webView.loadHash(card.removalNavigationURL)
        } else {
            webView.loadFullUrl(webView.currentURL)
        }

        if (cards.size > 1) {
            // The card beneath gets the web view and restores the scroll once ready. It is hidden
            // and reinserted as the first child.
            val previousCard = cards[cards.size - 2]
            previousCard.prepareWebView(webView) { restoreScroll() }
            val previousView = previousCard as ValidatedLayout
            previousView.visible = false
            insertChild(previousView, 0)
        } else {
            attachWebView(webView)
            // With no card left, the foundation takes the web view and the page margin is set back
            // to 0.
            webView.evaluateScript(JsMethodRegistry.findMethodName(NativeCallback.SetMargin) + "(0)")
            restoreScroll()
        }
    }

    /**
     * Trims navigation entries for the closing card, then removes the card and its views. Removal
     * happens at once if its page has rendered; otherwise it waits for the next render end or a
     * timeout, whichever comes first.
     */
    open fun finishCardRemoval(card: CardPage) {
        var timeout: CountdownTimer? = null

        val numberOfCards = cards.size

        //remove cardNavigationOrder entries beyond the card stack size
        cardNavigationOrder.forEach {
            if (it.size > numberOfCards) {
                it.removeAt(numberOfCards)
            }
        }

        fromBackButton = false

        // Stops any pending timeout, then detaches the card, its screenshot and its background,
        // clears its delegate, animation and cache, and ends the swipe state.
        val completion = {
            timeout?.stop()
            cards.remove(card)
            (card as ValidatedLayout).detach()
            card.screenshot?.detach()
            card.screenshot = null
            card.blackground?.detach()
            card.blackground = null
            card.delegate = null
            card.slideState.animation = null
            card.slideState.snapshotCache.clearAll()
            DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Card)
            swiping = false
        }

        if (card.slideState.isPageRendered) {
            completion()
        } else {
            // The configured timeout is in seconds. For example, "3" gives 3000 ms; without a
            // value, 5000 ms is used.
            val configuredTimeout = DataRegistry.configHolder?.getString(HashedValue.cardRemovalTimeoutKey)
            val timeoutMillis = if (!configuredTimeout.isNullOrEmpty()) {
                configuredTimeout.toInt() * 1000
            } else {
                5000
            }

            val timer = CountdownTimer(timeoutMillis, false)
            timeout = timer
            // When the timer runs out, the missing render end is logged through the web view's
            // queue and the card is removed anyway.
            timer.onFinish = {
                webView.post {
                    InfoReporter.log(
                        LogGroup.GENERAL_ENTRY,
                        "Page Render End not called, removing screenshot Card URL: ${card.webView?.url ?: "null"} - Current URL: ${webView.url}"
                    )
                }
                completion()
            }
            timer.start()

            webView.afterRenderEnd {
                completion()
            }
        }
    }

    /**
     * Makes the card visible at x = 0, drops the primary snapshot, clears pan state and side, then
     * realigns the top card. That may be a different card from the one passed in.
     */
    internal fun resetCardPosition(card: CardPage) {
        (card as ValidatedLayout).visible = true
        card.x = 0f

        card.slideState.snapshotCache.clearPrimary()

        card.slideState.resetPan()
        card.slideState.side = Side.None

        updateTopCardPosition()
    }

    /**
     * Reapplies the web view's recorded scroll offset as its scroll Y. verticalPan calls it when
     * the offset reads 0.
     */
    private fun syncScrollOffset() {
        webView.setScrollY(webView.scrollOffset.y)
    }

    /**
     * Makes the top card follow the page scroll. For example, with cardHeight 200: scroll 50 gives
     * y 150 and 0.25 shown, scroll 0 gives y 200 and 0 shown, and scroll 300 clamps y to 0 and 1
     * shown. It is skipped while the card animates, is dragged, is panned or is locked.
     */
    private fun updateTopCardPosition() {
        //Get the top card
        val card = topCard ?: return

        if (card.slideState.animation != null
            || card.slideState.dragging
            || panning
            || card.lockNavigation
        ) return

        val cardHeight = card.slideState.computeTopOffset()

        val scroll = card.webView?.scrollOffset?.y ?: 0f

        card.y = min(max(cardHeight - scroll, 0f), cardHeight)

        val percentageShown = 1 - (card.y / cardHeight)

        card.slideState.dragDistance = percentageShown

        card.onOffsetChanged(percentageShown)
    }

    /**
     * A URL with "+OC;" opens a card, chosen from cardType first, then cardRoutes, then EmptyCard.
     * Other URLs may be recorded as in-page navigation, either on the top card or on the
     * foundation.
     */
    override fun onCardParamsChanged(url: String, previousURL: String) {
        if (url.contains("+OC;")) {
            // The result is Unit when cardType builds a card and null when cardType is unset or
            // has no primary constructor.
            val pushed = cardType?.primaryConstructor?.call(context)?.let { pushCard(it) }

            if (pushed == null) {
                val web = url.split("#")
                if (web.size >= 2) {
                    val type = web[1].split("/")
                    // The key comes from the second and third "/" segments of the hash. For
                    // example, "app#/AC/B2/X+OC;" splits into "", "AC", "B2", "X+OC;", giving
                    // "#AC#B2#".
                    if (type.size >= 3 && cardRoutes["#" + type[1] + "#" + type[2] + "#"] != null) {
                        val card = cardRoutes["#" + type[1] + "#" + type[2] + "#"]
                            ?.primaryConstructor?.call(context) ?: return
                        pushCard(card)
                    } else {
                        pushCard(EmptyCard(context))
                    }
                } else {
                    pushCard(EmptyCard(context))
                }
            }
        }

        // Card open and close markers, blank pages and URLs without a hash are not recorded.
        if (url.contains("+OC;")) return

        if (url.contains("+CC")) return

        if (url.contains("about:blank")) return

        if (!url.contains("#")) return

        // Records only navigation that did not come from the back button and whose hash segment
        // (up to any next "#") is at least 7 characters long.
        if (!fromBackButton && url.split("#")[1].length >= 7) {
            if (cards.size >= 1) {
                // With cards open, the previous URL is filed under the top card's index so that
                // going back reloads it.
                addCardEvent(NavigationDirection.CardInteraction, previousURL)
                return
            }

            // When no session exists yet or the current one is empty, leaving a page under
            // "/AS/B1" records a Blank marker first. An interaction entry is added only when the
            // new URL is under "/AS/B1/K".
            if (previousURL.contains("/AS/B1")) {
                val foundationNavigationEntries =
                    cardNavigationOrder.lastOrNull()
                if (foundationNavigationEntries.isNullOrEmpty()) {
                    foundationCardViewEvent(NavigationDirection.Blank, "")

                    if (url.contains("/AS/B1/K")) {
                        foundationCardViewEvent(
                            NavigationDirection.CardInteraction, previousURL
                        )
                    }
                    return
                }
            }

            if (url.contains("/ME/")) {
                // Only a Blank marker is recorded here, and navigateBack skips it.
                foundationCardViewEvent(NavigationDirection.Blank, "")
                return
            }

            foundationCardViewEvent(
                NavigationDirection.CardInteraction, previousURL
            )
        }
    }

    /**
     * Files an event under index 0 (the foundation) of the current session. It creates that list
     * when the session is empty, adding just one list, unlike addCardEvent.
     */
    fun foundationCardViewEvent(direction: NavigationDirection, url: String = "") {
        if (cardNavigationOrder.isEmpty()) {
            startNavigationRecord()
        }

        val pair = Pair(direction, url)

        if (cardNavigationOrder[cardNavigationOrder.lastIndex].isEmpty()) {
            cardNavigationOrder[cardNavigationOrder.size - 1].add(arrayListOf())
        }

        cardNavigationOrder[cardNavigationOrder.lastIndex][0].add(pair)
    }

    /**
     * Opens a new session. navigateBack removes it once its list at the current index runs out.
     */
    fun startNavigationRecord() {
        cardNavigationOrder.add(arrayListOf())
    }

    override fun onCardResized() {
        // A resized card reloads the shared page.
        webView.reload()
    }

    /**
     * @param isNext is the direction of the card to slide true is left & false is right
     */
    override fun onNavBarItemSelected(
        isNext: Boolean,
    ) {
        // Slides the top card; it assumes at least one card is on the stack.
        slideInCard(cards[cards.lastIndex], isNext)
    }

    override fun onCardHidden() {
        // A locked card ignores vertical pans, is not repositioned by scroll and is not dismissed
        // through onCardOpened.
        topCard?.lockNavigation = true
    }

    override fun onCardOpened() {
        topCard?.lockNavigation = false
    }

    override fun onCardClosed() {
        // Saved for the next pushCard to use as its backdrop.
        screenshot = captureBitmap()
    }

    override fun onCardRefreshed() {
        // Reconnects the footer and the web view to each other.
        footer.delegate = webView
        webView.footer = footer
    }

    /**
     * Runs only when the swipe topics setting is "1". The previously saved neighbour topics are
     * resubscribed, the current left and right topics are loaded into the card, and they replace
     * the saved pair.
     */
    override fun onCardAdded(card: CardPage) {
        if (DataRegistry.configHolder?.getString(HashedValue.swipeTopicsEnabledKey) != "1") {
            return
        }

        card.savedSwipeTopics?.let {
            applySwipeTopics(it.left)
            applySwipeTopics(it.right)
        }

        val swipeTopics = card.swipeTopics
        applySwipeTopic(swipeTopics.left, card)
        applySwipeTopic(swipeTopics.right, card)
        card.savedSwipeTopics = swipeTopics
    }

    /**
     * Dismisses the card unless its navigation is locked; navigateBack's Open case comes here.
     */
    override fun onCardOpened(card: CardPage) {
        if (card.lockNavigation) {
            return
        }

        dismissCard(card)
    }

    override fun onClose() {
        // Deferred through the main looper, the same as scheduleTopCardDismiss.
        scheduleTopCardDismiss()
    }

    override fun onSwipeEnabledChanged(enabled: Boolean) {
        // Swipes are enabled only when requested and a card is on the stack.
        touchListener = if (enabled && topCard != null) SwipeTouchListener(this) else null
    }

    override fun expandCard(card: CardPage) {
        // Sets full progress immediately, without an animation.
        CardStackHelper.applySlideProgress(1f, card)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.background)
    }

    // Layouting
    override fun onLayoutRequested() {
        // After the base layout, a fully open top card (dragDistance exactly 1) has its progress
        // reapplied so it matches the new size, and its background is resized to the stack.
        super.onLayoutRequested()

        val card = topCard ?: return

        if (card.slideState.dragDistance == 1f) {
            CardStackHelper.applySlideProgress(1f, card)
        }

        val bg = card.blackground ?: return

        bg.width = width
        bg.height = height
    }

    /**
     * Applies the stored foundation layout and stretches the foundation to full width.
     */
    fun setupLayout() {
        foundation.layout = foundationLayout
        foundation.percentWidth = WidthFraction.Full.value
    }

    /**
     * Builds the foundation, makes the stack the web view's delegate and gives the web view to the
     * foundation. Clipping is off, and the App observer keeps the top card in step with the
     * scroll.
     */
    override fun createChildren() {
        setupLayout()
        appendChild(foundation)
        webView.delegate = this
        attachWebView(webView)
        clipsToBounds = false
        var callCount = 0
        App.addObserver(this) {
            callCount++
            updateTopCardPosition()
        }
    }

    /**
     * Forwards the touch to the swipe listener only when the listener exists, a top card exists
     * with its switcher menu closed, and the touch is at or below the card's top edge. Whether the
     * touch passes through is still decided by the base class.
     */
    override fun isTouchPassable(point: Point2, event: MotionEvent?): Boolean {
        val listener = touchListener
        if (listener != null) {
            val card = topCard
            if (card != null && !card.switcherMenuOpen) {
                if ((topCard?.y ?: 0f) <= point.y && event != null) {
                    listener.onTouch(this, event)
                }
            }
        }
        return super.isTouchPassable(point, event)
    }

    fun addFoundationView(f: ValidatedLayout) {
        // A view is detached from any current parent before it moves into the foundation.
        if (f.parent != null) {
            f.detach()
        }
        foundation.appendChild(f)
    }

    // These methods can be overriden

    open fun attachWebView(webView: BetslipWebView) {
        // The web view is appended only if the foundation does not already hold it.
        if (webView.parent != foundation) {
            foundation.appendChild(webView)
        }
    }

    /**
     * Hook that pushCard calls when the first card takes the web view; it does nothing here.
     */
    open fun onWebViewReady(webView: BetslipWebView) {
    }

    // Touch Interpreter
    /**
     * @param event the current touch event
     * @param velocity the horizontal velocity of the pan
     * @param state the state of the pan
     * @param isNavigation true when the swipe is replayed from the navigation history
     */
    @SuppressLint("NoNotNullAssertsRule")
    fun horizontalPan(
        event: MotionEvent,
        velocity: Float,
        state: SwipeTouchListener.SwipeState,
        card: CardPage,
        isNavigation: Boolean = false,
    ) {
        // Began caches the current page as a snapshot, Changed picks a side and loads that
        // neighbour while moving the card, and Ended finishes the swipe or snaps back with an
        // animation.
        when (state) {
            SwipeTouchListener.SwipeState.Began -> {
                resetCardPosition(card)

                card.slideState.incrementInteractionCount()

                // Only X is kept; the Changed step measures from it.
                startPan = Point2(event.rawX, 0f)

                //Set topics from feature settings
                card.slideState.topics = card.swipeTopics

                // Replayed swipes do not add to cardTopicArray.
                if (!isNavigation) {
                    val pageData = card.savedSwipeTopics
                    if (pageData != null) {
                        val p1 = pageData.current
                        if (p1 != null) {
                            cardTopicArray.add(p1)
                        }
                    }
                }

                val blackground = card.createBackground(context)

                val pages = webView.currentURL.split("#")
                if (pages.isEmpty()) {
                    ReportingStore.report(
                        "currentURL is borked. it shouldn't be, but i'm returning here to save the App. "
                    )
                    return
                }

                val scrollOffset = webView.scrollOffset
                val currentURL = webView.currentURL
                val sample = CachedSnapshot(blackground, scrollOffset, currentURL)

                card.slideState.snapshotCache.primarySnapshot = sample
                // The snapshot is cached under the current topic, or under "" when there is none,
                // so swiping back to this page can show it again.
                card.slideState.snapshotCache.putSnapshot(card.slideState.topics.current ?: "", sample)

                blackground.y = card.y
                // Kept out of layout so the position set here holds.
                blackground.includeInLayout = false

                appendChild(blackground)

                if (webView.currentURL == card.webView?.currentURL) {
                    DataRegistry.dataSource?.editBetsModule?.setLayout(webView)
                }
            }

            SwipeTouchListener.SwipeState.Changed -> {
                // Drag distance in raw pixels, converted with fromPixels.
                val diff = event.rawX - (startPan?.x ?: 0f)

                var xDelta = ValidatedLayout.fromPixels(diff)

                // A right drag beyond 20 with a left topic shows the left page, and a left drag
                // beyond 20 with a right topic shows the right page. An exact 0 falls back to the
                // velocity's sign; in that case the card x is not moved.
                val horizontal = when {
                    xDelta != 0f -> {
                        when {
                            xDelta > 0 -> {
                                if (xDelta.roundToInt() in 0..20 || card.slideState.topics.left == null) {
                                    Side.None
                                } else {
                                    // The card enters from the left. For example, width 400,
                                    // maxVisibleCards 3 and a drag of 100 give x = -303.
                                    card.x = xDelta - (card.width + card.slideState.maxVisibleCards)
                                    Side.Left
                                }
                            }

                            else -> {
                                if (xDelta.roundToInt() in -20 until 1 || card.slideState.topics.right == null) {
                                    Side.None
                                } else {
                                    // The card enters from the right. For example, width 400,
                                    // maxVisibleCards 3 and a drag of -100 give x = 303.
                                    card.x =
                                        card.width + card.slideState.maxVisibleCards + xDelta
                                    Side.Right
                                }
                            }
                        }
                    }

                    velocity > 0f && card.slideState.topics.left != null -> Side.Left

                    velocity < 0f && card.slideState.topics.right != null -> Side.Right

                    else -> Side.None
                }

                val bgx = card.slideState.snapshotCache.primarySnapshot?.display?.x

                // Converts the snapshot's x into slide progress. For example, 100 on a 400-wide
                // screen gives -0.25.
                val blackgroundVolume = (bgx ?: 0f) / App.screenWidth * -1

                CardStackHelper.applySlideOffset(blackgroundVolume, card, isNavigation)

                if (horizontal == Side.None) {
                    (card as ValidatedLayout).visible = false

                    // With no neighbour, the card is hidden and the snapshot moves at most 28 in
                    // the drag direction. For example, a drag of 126 gives maxExit 14 and the
                    // input 14/28 = 0.5 to the easing.
                    val maxExit = (xDelta / 9)

                    val view = card.slideState.snapshotCache.primarySnapshot?.display

                    view?.let {
                        val percentage = min(Easings3.easeOutCubic(abs(maxExit.toInt()) / 28f), 1f)

                        xDelta = percentage * (if (xDelta < 0f) -28f else 28f)

                        it.x = xDelta
                    }
                } else {
                    (card as ValidatedLayout).visible = true

                    card.slideState.snapshotCache.primarySnapshot?.display?.let {
                        it.x = xDelta
                    }
                }

                // If direction is the same don't call it again
                if (horizontal == card.slideState.side)
                    return

                card.slideState.side = horizontal

                var buffer: CachedSnapshot? = null

                // The secondary snapshot is dropped before a new side is chosen.
                card.slideState.snapshotCache.clearSecondary()

                // Left and Right take their topic and any cached snapshot for it; None goes back
                // to the current topic with no cached snapshot.
                val direction: String? = when (horizontal) {
                    Side.Left -> {
                        buffer = card.slideState.snapshotCache.getSnapshot(card.slideState.topics.left)
                        card.slideState.topics.left
                    }

                    Side.Right -> {
                        buffer = card.slideState.snapshotCache.getSnapshot(card.slideState.topics.right)
                        card.slideState.topics.right
                    }

                    Side.None -> {
                        card.slideState.topics.current
                    }
                }

                if (direction == null) return

                //increment navigationID to load cardstack page next time
                navigationID++

                swiping = true

                card.onUrlChanged(
                    direction,
                    direction
                )

                // A scroll restore after the render applies only if no later swipe has changed
                // navigationID.
                val swipeNavigationID = navigationID

                webView.afterRenderEnd {
                    if (swipeNavigationID != navigationID) return@afterRenderEnd

                    webView.setScrollY(buffer?.scroll?.y ?: 0f)
                }

                // Applied at once as well as after the render; 0 when no snapshot was cached for
                // that topic.
                webView.setScrollY(buffer?.scroll?.y ?: 0f)

                // Page scrolling is off until the Ended step turns it back on.
                webView.allowScrolling = (false)

                if (horizontal == Side.None) return

                // set BG layout
                val bufferView = buffer?.display
                // A cached snapshot is shown inside the card at its origin, and no dim view is
                // added.
                if (bufferView != null) {
                    bufferView.x = 0f
                    bufferView.y = 0f
                    (card as ValidatedLayout).appendChild(bufferView)
                    return
                }

                // Without a cached snapshot, a scrim of the web view's size, below the header,
                // covers the card while the page loads.
                val dimView = DimView(context)
                dimView.width = webView.width
                dimView.height = webView.height
                dimView.y = webView.y + card.slideState.headerHeight

                // set dimview beneath card
                (card as ValidatedLayout).insertChild(dimView, indexOfChild(webView) + 2)

                // fade out the dimview once the page has rendered
                webView.afterRenderEnd {
                    val onFaded = { swiping = false }
                    tween(
                        { dimView.alpha = it },
                        { 1f },
                        { 0f },
                        0f,
                        Easings3.easeOutCubic
                    ).onComplete {
                        dimView.detach()
                        onFaded()
                    }
                }
            }

            SwipeTouchListener.SwipeState.Ended -> {
                var bgx = 0f
                card.slideState.snapshotCache.primarySnapshot?.display?.let {
                    bgx = it.x
                }

                CounterLogger.increment(CounterKey.UsedSwipe)

                webView.allowScrolling = (true)

                // Fraction of the screen the snapshot has travelled. For example, x -300 on a
                // 400-wide screen gives 0.75, capped at 1.
                var tweenPercentage = min(abs(bgx.toInt()) / App.screenWidth, 1f)

                val y = card.y

                val direction = card.slideState.side

                //if swipe velocity is >1000
                if (velocity > 1000f) {
                    // Flings above 1000 force Left and load the left page data, unless that
                    // direction was already chosen in Changed. Flings below -1000 do the same for
                    // Right. Only live swipes toward a neighbour are recorded.
                    val ref = card.slideState.resolveSecondTopic()

                    // Needs a non-empty resolved second topic and a non-empty left topic. The page
                    // is loaded here only if the Changed step had not already chosen Left.
                    if (ref != null && ref.isNotEmpty()) {
                        val title = card.slideState.topics.left
                        if (title != null && title.isNotEmpty()) {
                            if (card.slideState.side != Side.Left) {
                                card.slideState.side = Side.Left

                                val title2 = card.slideState.topics.left!!

                                val pageData = card.slideState.resolveSecondTopic()!!

                                card.onUrlChanged(
                                    title2,
                                    pageData
                                )
                            }
                            if (!isNavigation) {
                                addCardEvent(NavigationDirection.Left)
                            }
                        }
                    }
                } else if (!(velocity < -1000f)) {
                    // A drag under 60% of the screen whose applyDirection result stays below 800
                    // snaps back after 0.05s. Otherwise the chosen side is kept and the swipe
                    // completes.
                    if (tweenPercentage < 0.6 && CardStackHelper.applyDirection(
                            velocity.toInt(),
                            card.slideState.side
                        ) < 800
                    ) {
                        card.slideState.side = Side.None

                        after(0.05f) {
                            resetCardPosition(card)
                        }
                    }
                } else {
                    // Mirrors the fling branch above, using the third topic and the right side.
                    val ref = card.slideState.resolveThirdTopic()
                    if (ref != null && ref.isNotEmpty()) {
                        val title = card.slideState.topics.right
                        if (title != null && title.isNotEmpty()) {
                            if (card.slideState.side != Side.Right) {
                                card.slideState.side = Side.Right

                                val title2 = card.slideState.topics.right!!

                                val pageData = card.slideState.resolveThirdTopic()!!

                                card.onUrlChanged(
                                    title2,
                                    pageData
                                )
                            }
                            if (!isNavigation) {
                                addCardEvent(NavigationDirection.Right)
                            }
                        }
                    }
                }

                // If the side changed during this step, navigationID is bumped so pending scroll
                // restores from Changed are dropped.
                if (direction != card.slideState.side) {
                    navigationID++
                }

                //direction multiplier
                var animatedDistance =
                    (App.screenWidth + card.slideState.maxVisibleCards).toInt()

                when (card.slideState.side) {
                    Side.Left -> {
                    }

                    Side.Right -> {
                        animatedDistance = 0 - animatedDistance
                    }

                    Side.None -> {
                        animatedDistance = 0
                    }
                }

                // The card keeps the y it had before this step while the snapshot animates; the
                // later y is applied on completion.
                val endY = card.y

                card.y = y

                val difference = abs(animatedDistance)

                val sampleX = card.slideState.snapshotCache.primarySnapshot?.display?.x?.toInt() ?: 0

                // Distance left to travel. For example, target 403 with the snapshot at 398 leaves
                // 5, which is within ±10, so the swipe finishes without an animation.
                val remaining = difference - abs(sampleX)

                if (remaining in -10..10) {
                    card.y = endY

                    card.slideState.animation?.cancel()

                    resetCardPosition(card)

                    card.slideState.animation = null

                    DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Card)

                    return
                }

                // remaining / |velocity|, clamped to 0.4–1s. For example, 300 / 1100 ≈ 0.27
                // becomes 0.4, and a velocity of 0 divides by 1, giving 1.
                val duration = max(min(remaining / max(abs(velocity.toInt()).toFloat(), 1f), 1f), 0.4f)

                card.slideState.animation?.cancel()

                // Animates the snapshot from where the finger left it to the target, while the
                // card's slide offset follows.
                card.slideState.animation = tween(
                    { value ->
                        tweenPercentage = min(abs(value) / App.screenWidth, 1f)
                        card.slideState.snapshotCache.primarySnapshot?.display?.x = value
                        CardStackHelper.applySlideOffset(value / App.screenWidth * -1, card, isNavigation)
                    },
                    { bgx },
                    { animatedDistance.toFloat() },
                    duration,
                    Easings3.easeOutCubic
                ).onComplete {
                    card.y = endY
                    resetCardPosition(card)
                    card.slideState.animation = null
                    DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Card)
                }
            }
        }
    }

    /**
     * @param yPosition the raw y position at which the pan started
     * @param absoluteVelocity the vertical velocity of the pan
     * @param state the state of the pan
     */
    fun verticalPan(
        yPosition: Float,
        event: MotionEvent,
        absoluteVelocity: Float,
        state: SwipeTouchListener.SwipeState,
        card: CardPage,
    ) {
        // A locked card ignores vertical pans altogether.
        if (card.lockNavigation) return

        val webView = card.webView
        if (webView == null) {
            val type =
                "Card is on ${card.initPageData} from ${card.returningURL}"
            ReportingStore.report(
                "verticalPan called without a webView",
                type
            )
            return
        }

        // A snapshot left over from a horizontal pan is cleared before the vertical drag starts.
        if (card.slideState.snapshotCache.primarySnapshot != null) {
            resetCardPosition(card)
        }

        var easeOffset = 0f

        if (webView.scrollOffset.y == 0f) {
            syncScrollOffset()
        }

        when (state) {
            SwipeTouchListener.SwipeState.Began -> {
                card.slideState.resetPan()

                val scrollY = webView.scrollY
                val webViewHeight = webView.heightInt

                // Each new vertical pan starts with no scroll correction.
                card.slideState.scrollCorrection = 0
            }

            SwipeTouchListener.SwipeState.Changed -> {
                val diff = event.rawY - yPosition

                val yDelta = ValidatedLayout.fromPixels(diff)
                val scrollView = card.slideState.computeTopOffset()
                // Maps the drag to open progress. For example, with heightDp 800 and top offset
                // 100, a drag of 100 gives 1 and a drag of 425 gives 1 - 325/650 = 0.5. Values
                // above 1 (dragging upward) are damped, so 1.2 becomes 1.02.
                val acceleration =
                    1f - (yDelta - scrollView) / (App.heightDp - scrollView - 50)

                CardStackHelper.applySlideProgress(
                    if (acceleration > 1f) {
                        (acceleration - 1f) / 10f + 1f
                    } else {
                        acceleration
                    }, card
                )

                // Keeps the card's page at the top while the card itself is dragged.
                card.webView?.scrollToOffset(0, false)

                // The outer this.webView is compared because the local web view is the card's own.
                if (this.webView.currentURL == webView.currentURL) {
                    DataRegistry.dataSource?.editBetsModule?.setLayout(webView)
                }
            }

            SwipeTouchListener.SwipeState.Ended -> {
                var duration: Number = 0.35

                webView.scrollToOffset(0, false)

                val target: Int
                val completion: () -> Unit
                val timingFunction: (Float) -> Float

                // For slow releases, a card lower than 45% of the screen closes (with heightDp
                // 800, below y 360); otherwise it reopens.
                if (abs(absoluteVelocity) < 1500f) {
                    if (card.y > App.heightDp * 0.45) {
                        prepareCardRemoval(card)
                        target = 0
                        completion = {
                            finishCardRemoval(card)
                        }
                    } else {
                        val progress = card.slideState.dragDistance.toInt()

                        val diff2 = absoluteVelocity.toInt() - abs(progress)

                        // The open progress is truncated to an integer. A near-zero velocity (for
                        // example 0.5 gives 0) reopens instantly; otherwise the reopen takes
                        // 0.35s.
                        if (abs(diff2) <= 1.0) {
                            target = 1
                            completion = {
                                CardStackHelper.applySlideProgress(1f, card)
                            }
                            duration = 0.0
                        } else {
                            target = 1
                            completion = {
                                CardStackHelper.applySlideProgress(1f, card)
                            }
                            duration = 0.35
                        }
                    }

                    timingFunction = Easings3.easeOutCubic
                } else if (!(absoluteVelocity < 0f) && !(webView.scrollOffset.y > 0f)) {
                    prepareCardRemoval(card)

                    target = 0

                    timingFunction = Easings4.exponentialOut

                    duration = (App.heightDp - card.y) / (max(absoluteVelocity, 1f) / 1.3)

                    completion = {
                        finishCardRemoval(card)
                    }
                } else {
                    target = 1

                    // The velocity is halved, with a floor of 100, and picks the easing and extra
                    // time. For example, y 300, top offset 100 and 5000 give 2500, easeOutBack,
                    // and 200/2500 + 0.2 = 0.28s, with a minimum of 0.1s.
                    val velocity = max(absoluteVelocity / 2, 100f)

                    if (velocity in 3001f..Float.MAX_VALUE) {
                        timingFunction = ElasticEasings.elasticOut
                        easeOffset = 0.7f
                    } else if (velocity in 2001f..3000f) {
                        timingFunction = Easing.easeOutBack
                        easeOffset = 0.2f
                    } else {
                        timingFunction = Easings3.easeOutCubic
                    }

                    duration = max((card.y - card.slideState.computeTopOffset()) / velocity + easeOffset, 0.1f)

                    completion = {
                        CardStackHelper.applySlideProgress(1f, card)
                    }
                }

                // Animates from the current drag progress to fully closed (0) or fully open (1),
                // then runs the chosen completion.
                card.slideState.animation = tween(
                    { CardStackHelper.applySlideProgress(it, card) },
                    { card.slideState.dragDistance },
                    { target.toFloat() },
                    duration.toFloat(),
                    timingFunction
                ).onComplete {
                    completion()
                }
            }
        }
    }

    /**
     * Replays a swipe for navigateBack with a synthetic move event at x = 0. Changed therefore
     * sees no drag and picks the side from the ±1100 velocity, and Ended treats it as a fling.
     * Passing isNavigation stops the swipe from being recorded again.
     */
    private fun swipeTopCard(cardStack: CardStack, isNext: Boolean): Boolean {
        val event = MotionEvent.obtain(
            200, // downTime
            300, // eventTime
            MotionEvent.ACTION_MOVE,
            0.0f,
            0.0f,
            0
        )

        val absoluteVelocity = if (isNext) 1100f else -1100f

        cardStack.horizontalCard?.let {
            cardStack.horizontalPan(event, absoluteVelocity, SwipeTouchListener.SwipeState.Began, it, true)
            cardStack.horizontalPan(event, absoluteVelocity, SwipeTouchListener.SwipeState.Changed, it, true)
            cardStack.horizontalPan(event, absoluteVelocity, SwipeTouchListener.SwipeState.Ended, it, true)
        }
        return true
    }

    /**
     * Clear cards.
     */
    override fun clearCards() {
        // With no cards, the current session is cleared only when more than one session exists.
        if (cards.isEmpty()) {
            if (cardNavigationOrder.size > 1 && cardNavigationOrder[cardNavigationOrder.lastIndex].isNotEmpty()) {
                cardNavigationOrder[cardNavigationOrder.lastIndex].clear()
            }
            return
        }

        // For each card, the last list of every session is dropped and the current session is
        // cleared. The card is then torn down as in prepareCardRemoval and finishCardRemoval, but
        // at once and without animation.
        cards.forEach { card ->
            cardNavigationOrder.toList().forEach {
                if (it.size > 0) {
                    it.removeAt(it.lastIndex)
                }
                if (cardNavigationOrder[cardNavigationOrder.lastIndex].isNotEmpty()) {
                    cardNavigationOrder[cardNavigationOrder.lastIndex].clear()
                }
            }

            fromBackButton = false

            card.detachWebView(webView)

            touchListener = null

            card.slideState.closing = true

            card.savedSwipeTopics?.let {
                applySwipeTopics(it.left)
                applySwipeTopics(it.right)
            }

            if (card.returningURL.contains("#")) {
                webView.loadHash(card.removalNavigationURL)
            } else {
                webView.loadFullUrl(webView.currentURL)
            }

            (card as ValidatedLayout).detach()
            card.screenshot?.detach()
            card.screenshot = null

            card.blackground?.detach()
            card.blackground = null

            card.delegate = null
            card.slideState.animation = null
            card.slideState.snapshotCache.clearAll()
        }
        cards.clear()

        // The foundation takes the web view back, the margin is reset, and the page reloads.
        attachWebView(webView)
        webView.evaluateScript(JsMethodRegistry.findMethodName(NativeCallback.SetMargin) + "(0)")

        webView.reload()
    }

    /**
     * Re-appends the background, the screenshot and then the card, so they stack in the same order
     * as pushCard, and turns swipe handling back on.
     */
    class BringCardToFrontAction(private val card: CardPage, private val cardStack: CardStack, private val screenshot: StackedCardView) : () -> Unit {
        override fun invoke() {
            card.blackground?.let { cardStack.appendChild(it) }
            cardStack.appendChild(screenshot)
            (card as ValidatedLayout).bringToFront()
            (card as ValidatedLayout).visible = true
            cardStack.touchListener = SwipeTouchListener(cardStack)
        }

    }

    /**
     * Full-size layer under a card, painted in the theme background colour.
     */
    class BlackgroundCard(context: Context) : ValidatedLayout(context) {
        override var tapHandler: ((TapEvent) -> Unit)? = {}

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(rect, ThemeColors.background)
        }
    }

    /**
     * Records the raw positions of a pan to work out its velocity.
     */
    class PanTracker {
        /**
         * Set from the first recorded event and cleared by reset.
         */
        private var startTime = 0L
        private val points = ArrayList<Point2>()

        fun add(event: MotionEvent?) {
            if (event != null) {
                points.add(Point2(event.rawX, event.rawY))
                if (startTime == 0L) {
                    startTime = System.currentTimeMillis()
                }
            }
        }

        /**
         * Pixels per second from the first to the last point. For example, x going from 100 to 400
         * over 300 ms gives 1000, positive for movement to the right. Needs at least two points.
         */
        fun velocityX(): Float {
            val elapsed = System.currentTimeMillis() - startTime
            return if (points.size > 1) {
                (points[0].x - points[points.size - 1].x) / elapsed * -1000
            } else {
                0f
            }
        }

        fun velocityY(): Float {
            val elapsed = System.currentTimeMillis() - startTime
            return if (points.size > 1) {
                (points[0].y - points[points.size - 1].y) / elapsed * -1000
            } else {
                0f
            }
        }

        fun reset() {
            points.clear()
            startTime = 0L
        }
    }

    /**
     * Turns raw touches on the stack into pans. The axis is fixed on the first move while the web
     * view allows swiping, and it is released on up or cancel.
     */
    class SwipeTouchListener(private val cardStack: CardStack) : View.OnTouchListener {
        private var lastY = 0f
        /**
         * Raw y that vertical pans are measured from. It is reset while the card is not being
         * dragged, so the drag starts where pulling began.
         */
        private var startY = 0f
        /**
         * Card y at touch down. A card below this y keeps panning even when the page is scrolled.
         */
        private var cardStartY = 0f
        private var tracker = PanTracker()
        private var axis = Orientation.None

        override fun onTouch(view: View?, event: MotionEvent): Boolean {
            view?.performClick()

            val topCard = cardStack.topCard ?: return false

            // Only the move that fixes the axis reports Began; later moves report Changed.
            var state = SwipeState.Changed

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startY = event.rawY
                    cardStartY = topCard.y
                    tracker.add(event)
                }

                MotionEvent.ACTION_MOVE -> {
                    tracker.add(event)

                    if (axis == Orientation.None && cardStack.webView.canSwipe) {
                        state = SwipeState.Began
                        // Vertical wins when vertical speed is over 0.35 of horizontal, for
                        // example 400 / 1000 = 0.4. Otherwise it is horizontal if the card allows
                        // side swipes, or still undecided, so the next move tries again.
                        if (abs(tracker.velocityY()) / abs(tracker.velocityX()) > 0.35) {
                            topCard.slideState.direction = Orientation.Vertical
                            axis = Orientation.Vertical
                        } else if (topCard.sideSwipeable) {
                            topCard.slideState.direction = Orientation.Horizontal
                            axis = Orientation.Horizontal
                        }
                        startY = event.rawY
                    }

                    if (axis == Orientation.Horizontal) {
                        cardStack.horizontalPan(event, tracker.velocityX(), state, topCard)
                        // Every path returns false, so the event is not consumed.
                        return false
                    }

                    if (axis == Orientation.Vertical) {
                        // pan when pulling down at the top of the page or when the card has moved down
                        val pullingAtTop = lastY < event.rawY &&
                            (topCard.webView?.scrollOffset?.y ?: 0f) <= 3f
                        // Pans only when pulling down on a page scrolled no more than 3, or when
                        // the card is already below where it started.
                        if (pullingAtTop || topCard.y > cardStartY) {
                            cardStack.verticalPan(startY, event, tracker.velocityY(), state, topCard)
                            lastY = event.rawY
                            cardStack.panning = true
                        } else {
                            startY = event.rawY
                            cardStack.panning = false
                        }
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    tracker.add(event)
                    // Ended goes to the horizontal pan, or to the vertical pan only if it was
                    // actually panning. The tracker and axis are then reset for the next gesture.
                    if (axis == Orientation.Horizontal) {
                        cardStack.horizontalPan(event, tracker.velocityX(), SwipeState.Ended, topCard)
                    } else if (axis == Orientation.Vertical && cardStack.panning) {
                        cardStack.verticalPan(startY, event, tracker.velocityY(), SwipeState.Ended, topCard)
                    }
                    axis = Orientation.None
                    lastY = 0f
                    tracker.reset()
                    cardStack.panning = false
                }
            }
            return false
        }

        /**
         * Phase of a pan passed to horizontalPan and verticalPan.
         */
        enum class SwipeState {
            Began,
            Changed,
            Ended
        }
    }

    /**
     * Scrim over a card while a swiped-to page without a cached snapshot renders; horizontalPan
     * fades it out and detaches it.
     */
    class DimView(context: Context) : ValidatedLayout(context) {
        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(rect, ThemeColors.scrim)
        }
    }
}
