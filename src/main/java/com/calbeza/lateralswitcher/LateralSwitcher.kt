package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.cardstack.SwipeTopics
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScrollContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.ui.y
import com.calbeza.sportsbook.App
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.full.primaryConstructor

/**
 * Card header for a topic: a breadcrumb, the title of the active item, an optional in-play
 * scoreboard, the topics a card can be swiped to, and a drop-down menu (a SwitcherPanel of the
 * menu stem's children) to pick another.
 *
 * [stem] is the menu stem; its visible children are the items. An item's topic is its id
 * ([getStemTopic]), under which the stem store holds it; its page data is the page the card shows. Subclasses change how neighbours
 * are found, which menu is built and how titles are read.
 */
open class LateralSwitcher(context: Context) : LayoutContainer(context), StemAware, ItemSelectionListener,
    SwitcherListener2 {

    companion object {
        /** Items faded out when another item was picked from the menu. */
        val visitedTopics = ArrayList<LateralSwitcherItem>()

        private val menuTitleFormat = TextStyle(Typeface.DEFAULT_BOLD, 16f, ThemeColors.ivory, Gravity.Left)
        private val crossFormat = TextStyle(Typeface.DEFAULT_BOLD, 20f, ThemeColors.ivory, Gravity.Center)

        /**
         * A derived menu entry stands for another stem, the one named by its page data; null while
         * that stem is not in the store.
         */
        fun deriveOverviewStem(stem: Stem): Stem? {
            val pageData = stem.data[HashedValue.PageData] ?: return null
            return DataRegistry.stemStore.getStem(pageData)
        }
    }

    override var stem: Stem? = null
        set(value) {
            if (value == field) return
            field?.removeDelegate(this)
            field = value
            value?.addDelegate(this)
        }

    /** The card hosting this switcher. */
    var delegate: SwitcherListener? = null

    /** Set when the card restores a page: the title is laid out without waiting for a tap. */
    var preselect = false
    /** Set by the card while it replays its back stack, so no navigation is recorded. */
    var fromBackButton = false
    /** Page data of the item last shown or picked. */
    var subscribedPageData: String? = null
    var inplay = false
    var classification = ""
    var classificationLineColor: ArgbColor = ThemeColors.forest
    var menuOpen = false
        private set

    var activeItemInstance: LateralSwitcherItem? = null
    var staticItemInstance: LateralSwitcherItem? = null

    private var switcherPanel: SwitcherPanel = SwitcherPanel(context)
    open var menu: SwitcherPanel
        get() = switcherPanel
        set(value) {
            switcherPanel = value
        }

    var header: BreadCrumbView = BreadCrumbView(context)
    val colourBar = LateralSwitcher4(context)
    val cardTitleCont = LayoutContainer(context)
    val scrollableContent = LayoutContainer(context)
    /** The open menu's rows scroll in it, in the room below the menu's title. */
    val menuScroll = ScrollContainer(context)
    val menuHeader = LayoutContainer(context)
    val cross = LabelView(context)
    private val menuTitle = LabelView(context)
    var scoreBoard: ValidatedLayout? = null

    /** How far the menu is scrolled so the active item shows near its top. */
    open val idealScroll: Float
        get() = activeItemInstance?.y ?: 0f

    /** Height of the header part above the card's page: breadcrumb, title and scoreboard. */
    val cardHeaderHeight: Float
        get() = scoreBoard?.let { it.y + it.height } ?: (cardTitleCont.y + cardTitleCont.height)

    val topInset: Float
        get() = App.topInset

    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        layout = verticalLayout()
        colourBar.percentWidth = WidthFraction.Full.value
        colourBar.height = 4f
        appendChild(colourBar)
        header.percentWidth = WidthFraction.Full.value
        header.height = 20f
        appendChild(header)
        cardTitleCont.percentWidth = WidthFraction.Full.value
        cardTitleCont.height = 40f
        attachCardTitle()

        // The menu and its header lie over the card and take no part in the header layout.
        scrollableContent.includeInLayout = false
        scrollableContent.percentWidth = WidthFraction.Full.value
        scrollableContent.layout = verticalLayout()
        scrollableContent.setBackgroundColor(ThemeColors.background.argb)
        scrollableContent.tapHandler = {}
        menuHeader.includeInLayout = false
        menuHeader.percentWidth = WidthFraction.Full.value
        menuHeader.height = 40f
        menuHeader.setBackgroundColor(ThemeColors.background.argb)
        menuScroll.includeInLayout = false
        menuScroll.percentWidth = WidthFraction.Full.value
        menuScroll.y = menuHeader.height
        menuScroll.clipToPadding = false
        menuTitle.textFormat = menuTitleFormat
        menuTitle.percentWidth = WidthFraction.Full.value
        menuTitle.height = 40f
        menuHeader.appendChild(menuTitle)
        cross.textFormat = crossFormat
        cross.text = "\u2715"
        cross.width = 40f
        cross.height = 40f
        cross.tapHandler = {
            closeMenu()
            delegate?.dismissTapped()
        }
        menuHeader.appendChild(cross)
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        cross.x = width - cross.width
    }

    /** The room below the menu's title, down to the foot of the card's page (as the card sizes it). */
    private val menuRoom: Float
        get() = (parent?.height ?: 0f) - y - App.headerHeight - 10f - menuHeader.height

    /**
     * While the menu is open its rows scroll in the room below its title, with room below the last row to scroll
     * to [idealScroll]; the switcher takes the room the menu covers, so a finger reaches its lower rows.
     */
    override fun updateLayout() {
        super.updateLayout()
        if (!menuOpen) return
        menuScroll.height = min(scrollableContent.height, menuRoom)
        val slack = max(0f, idealScroll) - (scrollableContent.height - menuScroll.height)
        menuScroll.setPadding(0, 0, 0, (max(0f, slack) * density).toInt())
        height = max(height, menuHeader.height + menuScroll.height)
    }

    /** Adds the title container to the header once. */
    fun attachCardTitle() {
        if (cardTitleCont.parent == null) appendChild(cardTitleCont)
    }

    /**
     * Puts the scroll container and the menu header over the card before a menu goes in, so the
     * menu is laid out before the container that takes its height.
     */
    fun attachMenu() {
        if (menuScroll.parent == null) appendChild(menuScroll)
        if (scrollableContent.parent == null) menuScroll.appendChild(scrollableContent)
        if (menuHeader.parent == null) appendChild(menuHeader)
    }

    // ---- topics

    /** The topic of an item stem: its id, under which the stem store holds it. */
    open fun getStemTopic(stem: Stem): String? = stem.data[HashedValue.idKey]

    /** Shows the stem stored under [activeItemTopic], subscribing first when it is not loaded yet. */
    open fun showTopic(activeItemTopic: String): Boolean {
        val found = DataRegistry.stemStore.getStem(activeItemTopic)
        if (found != null) {
            selectStem(found)
            return true
        }
        if (activeItemTopic.isEmpty()) return false
        DataRegistry.dispatcher.subscribe(activeItemTopic) { topic ->
            DataRegistry.stemStore.getStem(topic)?.let { selectStem(it) }
        }
        return false
    }

    /** Shows [topic] only when its stem is already in the store. */
    fun restoreTopic(topic: String): Boolean {
        if (DataRegistry.stemStore.getStem(topic) == null) return false
        return showTopic(topic)
    }

    /** Fills the switcher from a page stem: the child matching the page data, else the first. */
    open fun populate(stem: Stem) {
        val children = stem.visibleChildren
        val active = children.firstOrNull { child ->
            val pageData = subscribedPageData
            pageData != null && child.data[HashedValue.PageData]?.let { matchesPageData(it, pageData) } == true
        } ?: children.firstOrNull()
        if (active == null) {
            // A page stem without items is itself the title.
            selectStem(stem)
        } else {
            selectStem(active)
        }
    }

    /** The card's own page data (a Lotto card's custom URL subscription) arrived as [stem]. */
    fun configureStem(stem: Stem, customUrl: String?) {
        if (customUrl != null) subscribedPageData = customUrl
        populate(stem)
    }

    /** Loads the page stem for [pageData] and fills the switcher from it. */
    open fun loadPageData(pageData: String) {
        DataRegistry.dispatcher.subscribe(pageData) { topic ->
            delegate?.onDismissed()
            val stem = DataRegistry.stemStore.getStem(topic) ?: return@subscribe
            populate(stem)
        }
    }

    /** Selects the item whose page data is [hash]; loads that page when no item has it. */
    fun selectHash(hash: String) {
        subscribedPageData = hash
        val menuStem = stem
        val child = menuStem?.visibleChildren?.firstOrNull { it.data[HashedValue.PageData] == hash }
        if (child != null) {
            showTopic(getStemTopic(child) ?: "")
        } else {
            loadPageData(hash)
        }
    }

    /** Shows the child of the menu stem whose topic is [pd]. */
    open fun navigateToChild(pd: String) {
        val children = stem?.visibleChildren ?: return
        for (child in children) {
            if (getStemTopic(child) == pd) {
                showTopic(child.data[HashedValue.idKey] ?: "")
                return
            }
        }
    }

    /** Topics of the items left and right of the active one among the menu stem's children. */
    open fun getNeighbourStems(): SwipeTopics {
        val children = stem?.visibleChildren ?: return SwipeTopics(null, null, null)
        val index = children.indexOfFirst { getStemTopic(it) == activeItemInstance?.id }
        if (index < 0) return SwipeTopics(null, null, null)
        return SwipeTopics(
            if (index > 0) getStemTopic(children[index - 1]) else null,
            getStemTopic(children[index]),
            if (index + 1 < children.size) getStemTopic(children[index + 1]) else null
        )
    }

    /** No swiping while the menu is open. */
    fun currentSwipeTopics(): SwipeTopics =
        if (menuOpen) SwipeTopics(null, null, null) else getNeighbourStems()

    open fun getParentStem(activeItemStem: Stem?, activeItemTopic: String): Stem? = activeItemStem?.parent

    // ---- the active item

    /** Makes [activeStem] the active item: title, breadcrumb, colours and scoreboard. */
    fun selectStem(activeStem: Stem) {
        val topic = getStemTopic(activeStem) ?: ""
        val menuStem = getParentStem(activeStem, topic) ?: activeStem
        stem = menuStem
        activeStem.data[HashedValue.PageData]?.let { subscribedPageData = it }
        cardTitleCont.clearChildren()
        scoreBoard?.let { removeScoreBoard(it) }
        scoreBoard = null
        inplay = activeStem.data[HashedValue.inPlayFlag()] == "1"
        showStaticItem(topic, menuStem, activeStem)
        setGradient(activeStem)
        if (activeStem.data[HashedValue.inPlayFlag()] == "1") {
            val board = MessageTypes.types[classification]?.primaryConstructor?.call(context)
            if (board != null) {
                board.stem = activeStem
                board.percentWidth = WidthFraction.Full.value
                scoreBoard = board
                setupInplayScoreboard(menuStem, board)
                appendChild(board)
            }
        }
        delegate?.onTitleChanged(topic)
        markLayoutDirty()
    }

    private fun removeScoreBoard(board: ValidatedLayout) {
        (board as? StemAware)?.stem = null
        board.detach()
    }

    /** The title item of the active stem; tapping it opens the menu when there is a choice. */
    open fun showStaticItem(activeItemTopic: String, menuStem: Stem, activeItemStem: Stem) {
        val item = SwitcherItemView(context)
        item.delegate = this
        item.stem = activeItemStem
        item.id = activeItemTopic
        val breadCrumbData = parseStemData(activeItemStem).map { it ?: "" }.toTypedArray()
        item.text = breadCrumbData.getOrNull(1) ?: ""
        cardTitleCont.appendChild(item)
        item.handleSelection()
        staticItemInstance = item
        activeItemInstance = item
        showCardSubHeader(activeItemStem, null)
        configureCardTitle(menuStem, item, breadCrumbData)
    }

    /** [breadcrumb, title, page data] of an item stem. */
    open fun parseStemData(stem: Stem): Array<String?> = arrayOf(
        stem.parent?.data?.get(HashedValue.nameKey) ?: "",
        stem.data[HashedValue.titleKey] ?: stem.data[HashedValue.nameKey],
        stem.data[HashedValue.PageData]
    )

    open fun configureCardTitle(menuStem: Stem, cardTitle: CardTitle, breadCrumbData: Array<String>) {
        loadBreadCrumb(breadCrumbData, breadCrumbData.getOrNull(1) ?: "", cardTitle)
    }

    /** Breadcrumb text, and the tap that opens the menu when the menu stem has more than one item. */
    open fun loadBreadCrumb(breadCrumbData: Array<String>, name: String, cardTitle: CardTitle) {
        header.breadCrumbText = breadCrumbData.getOrNull(0) ?: ""
        val menuStem = stem ?: return
        if (menuStem.visibleChildren.size > 1) {
            if (!preselect) cardTitle.applyLayout()
            cardTitle.setUnderLine = true
            cardTitleCont.tapHandler = { _ ->
                setMenuTitle(menuStem, name)
                selectMenuItem(menuStem, staticItemInstance?.id ?: "")
            }
        } else {
            cardTitle.hideUnderLine = true
        }
    }

    /** The breadcrumb above the title: [id] when given, else the stem's parent name. */
    open fun showCardSubHeader(stem: Stem, id: String?) {
        header.stem = stem
        header.breadCrumbText = id ?: (parseStemData(stem)[0] ?: "")
    }

    open fun setupInplayScoreboard(menuStem: Stem, inplayScoreboard: ValidatedLayout) {
        inplayScoreboard.tapHandler = { _ ->
            setMenuTitle(menuStem, null)
            selectMenuItem(menuStem, activeItemInstance?.id ?: "")
        }
    }

    open fun showHint() {}

    // ---- colours

    open fun setGradient(stem: Stem) {
        applyClassificationColors(stem.parent?.data?.get(HashedValue.classificationKey) ?: "", stem)
    }

    /** Colours of the classification: the bar below the header and the underline of items. */
    fun applyClassificationColors(classificationId: String, stem: Stem) {
        classification = classificationId
        val scheme = ClassificationColours.colourFor(classificationId, stem.data[HashedValue.inPlayFlag()] == "1")
        classificationLineColor = scheme.highlight
        colourBar.defaultColors = arrayOf(scheme.background, scheme.accent)
        colourBar.stem = stem
        invalidateGraphics()
    }

    // ---- the menu

    open fun recreateMenu() {
        menu = SwitcherPanel(context)
    }

    open fun setMenuTitle(menuStem: Stem, title: String?) {
        menuTitle.text = title ?: (parseStemData(menuStem)[1] ?: "")
    }

    /** Opens the menu of [stem]'s items with [id] active; the others fade in once it is open. */
    open fun selectMenuItem(stem: Stem, id: String) {
        markMenuOpen()
        with(menu) {
            delegate = this@LateralSwitcher
            percentWidth = WidthFraction.Full.value
            this.stem = stem
            activeId = id
            lineColor = if (inplay) classificationLineColor else ThemeColors.forest
        }
        attachMenu()
        scrollableContent.appendChild(menu)
        menuHeader.alpha = 0f
        for (item in menu.children) {
            if (item is LateralSwitcherItem && matchesId(item.id, id)) {
                activeItemInstance = item
                item.handleSelection()
            }
        }
        scrollableContent.postLayout = {
            applyScrollPosition()
            scrollableContent.postLayout = null
        }
        scrollableContent.markLayoutDirty()
    }

    /** Scrolls the open menu so the active item sits at the top, then shows it. */
    open fun applyScrollPosition() {
        animateToMenu()
    }

    fun animateToMenu() {
        markMenuOpen()
        menu.open = true
        tween({ menuHeader.alpha = it }, { menuHeader.alpha }, { 1f }, 0.3f)
        menu.children.filterIsInstance<android.view.View>().forEach { row -> tween({ row.alpha = it }, { row.alpha }, { 1f }, 0.3f) }
        // The rows stand at the top of the scroll container, which opens scrolled to idealScroll; the user scrolls on.
        scrollableContent.y = 0f
        tween({ menuScroll.contentOffset.y = it }, { menuScroll.contentOffset.y }, { max(0f, idealScroll) }, 0.3f)
    }

    private fun markMenuOpen() {
        if (menuOpen) return
        menuOpen = true
        cardTitleCont.visible = false
        delegate?.switcherOpened()
    }

    fun closeMenu() {
        if (!menuOpen) return
        menuOpen = false
        menu.open = false
        menu.detach()
        scrollableContent.detach()
        removeChild(menuScroll)
        menuHeader.detach()
        cardTitleCont.visible = true
        activeItemInstance = staticItemInstance
        recreateMenu()
    }

    /** Ids match when equal or when the subclass treats the page data as the same page. */
    fun matchesId(itemId: String, id: String): Boolean = itemId == id || matchesPageData(itemId, id)

    open fun matchesPageData(childPageData: String, id: String): Boolean = childPageData == id

    fun hasInplayChild(stem: Stem): Boolean = stem.visibleChildren.any { it.data[HashedValue.inPlayFlag()] == "1" }

    // ---- item callbacks

    override fun isSelectionEnabled(): Boolean = userInteractionEnabled

    /** A menu item was picked: the menu closes, the item becomes the title and the card follows. */
    override fun onItemSelected(item: LateralSwitcherItem, itemStem: Stem) {
        closeMenu()
        selectStem(itemStem)
        val pageData = itemStem.data[HashedValue.PageData] ?: return
        delegate?.switcherSelected(pageData)
    }

    override fun onSelectionCleared() {
        delegate?.onSelectionCleared()
    }

    override fun onItemSelected2(item: LateralSwitcherItem, itemStem: Stem) = onItemSelected(item, itemStem)

    override fun onSelectionCleared2() = onSelectionCleared()

    override fun onItemRemoved(item: LateralSwitcherItem) {
        if (activeItemInstance === item) activeItemInstance = staticItemInstance
    }

    // ---- card events

    fun activate() {
        userInteractionEnabled = true
    }

    fun deactivate() {
        closeMenu()
        userInteractionEnabled = false
    }

    /** The card's page scrolled by [offset]: the header moves up with it, down to the title. */
    fun scrollChanged(offset: Float) {
        onMinimiseProgress(offset)
    }

    fun onMinimiseProgress(offset: Float) {
        val h = header.height
        header.alpha = if (h <= 0f) 1f else 1f - min(1f, max(0f, offset / h))
    }
}
