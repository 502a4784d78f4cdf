package com.calbeza.racingswitcher

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.cardstack.SwipeTopics
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.racingnavbar.RacingNavBar2
import kotlin.reflect.full.primaryConstructor

/**
 * The racing card's switcher: a title, and the body for the page stem's format code (its SY
 * value) built through SwitcherRegistry.formatRegistry, or viewRegistry for the meeting codes.
 * The body is a menu opened by tapping the title, so the closed panel covers no more than the page's top margin.
 * Picking an item opens its page through [delegate]; earlier pages are kept for the back button.
 */
class RacingSwitcherPanel(context: Context) : LayoutContainer(context), SwitcherListener, MenuStateHolder {

    companion object {
        /** Page data of the page shown; bodies select the item that carries it. */
        var currentPageData: String = ""

        private val titleFormat = TextStyle(Typeface.DEFAULT_BOLD, 18f, ThemeColors.ivory, Gravity.Left)
    }

    var delegate: PageNavigator? = null
    var hasNavBar = false
    /** Set by the card while it replays its history, so nothing is recorded again. */
    var fromBackButton = false
    var subscribedPageData: String? = null
    override var menuOpen = false

    private val pageHistory = ArrayList<String>()
    private var pageStem: Stem? = null
    private val title = LabelView(context)
    private var body: LayoutContainer? = null

    /**
     * Pages left and right of the current one: the races (their SY) beside it in the nav bar's list that holds it,
     * as RacingNavBar2.findStemForRace finds it; without such a list, the page stem's children (LK).
     */
    val adjacentPages: SwipeTopics
        get() {
            val race = pageStem?.let { RacingNavBar2.findStemForRace(it, currentPageData) }?.takeIf { it !== pageStem }
            val pages = race?.parent?.visibleChildren?.mapNotNull { it.data.getString(HashedValue.SY) }
                ?: pageStem?.visibleChildren?.mapNotNull { HashedValue.getHref(it.data) } ?: emptyList()
            val index = pages.indexOf(race?.data?.getString(HashedValue.SY) ?: currentPageData)
            if (index < 0) return SwipeTopics(null, null, null)
            return SwipeTopics(pages.getOrNull(index - 1), pages[index], pages.getOrNull(index + 1))
        }

    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        layout = verticalLayout(spacing = 4f)
        title.textFormat = titleFormat
        title.percentWidth = WidthFraction.Full.value
        title.height = 30f
        title.paddingLeft = 10f
    }

    /** Title of the page stem; tapping it opens the menu when one is built. */
    fun populateHeader(stem: Stem, pageData: String) {
        pageStem = stem
        updatePageData(pageData)
        title.text = HashedValue.getTitle(stem.data) ?: HashedValue.nameKey.at(stem.data) ?: ""
        if (title.parent == null) appendChild(title)
        title.tapHandler = { if (menuOpen) closeMenu() else openMenu() }
    }

    /** The body as a menu, hidden until the title is tapped. */
    fun populateMenu(stem: Stem, pageData: String) {
        val view = createBody(stem) ?: return
        view.visible = false
        view.includeInLayout = false
        appendChild(view)
    }

    /** Header and menu, for pages that also have a nav bar. */
    fun populateWithNavBar(stem: Stem, pageData: String) {
        populateHeader(stem, pageData)
        populateMenu(stem, pageData)
    }

    private fun createBody(stem: Stem): LayoutContainer? {
        body?.let { old ->
            (old as? StemAware)?.stem = null
            old.detach()
        }
        body = null
        val code = HashedValue.f(stem.data) ?: ""
        val host = SwitcherRegistry.formatRegistry[code]?.primaryConstructor?.call(context)
        val view: LayoutContainer = when {
            host != null -> host.also { it.delegate = this } as? LayoutContainer
            else -> viewRegistry[code]?.primaryConstructor?.call(context)?.also { (it as? MeetingHost)?.delegate = this } as? LayoutContainer
        } ?: return null
        (view as? StemAware)?.stem = stem
        view.percentWidth = WidthFraction.Full.value
        // The body keeps the nest level it got here, before this panel joins the card, so it is laid out
        // after the panel: each of its layouts (first shown, rows arrived) lays the panel out again.
        view.postLayout = { notifyPather() }
        body = view
        return view
    }

    private fun openMenu() {
        val view = body ?: return
        menuOpen = true
        view.visible = true
        view.includeInLayout = true
        notifyPather()
        delegate?.onSwitcherOpened()
    }

    fun closeMenu() {
        if (!menuOpen) return
        menuOpen = false
        body?.let {
            it.visible = false
            it.includeInLayout = false
        }
        notifyPather()
    }

    /** The page shown changed; the page left is kept for the back button. */
    fun updatePageData(pageData: String) {
        val previous = subscribedPageData
        if (!fromBackButton && previous != null && previous != pageData) pageHistory.add(previous)
        subscribedPageData = pageData
        currentPageData = pageData
    }

    /** Closes the menu, or goes back to the page shown before. */
    fun onBackPressed() {
        if (menuOpen) {
            closeMenu()
            return
        }
        if (pageHistory.isEmpty()) {
            delegate?.onClose()
            return
        }
        val pageData = pageHistory.removeAt(pageHistory.size - 1)
        fromBackButton = true
        updatePageData(pageData)
        delegate?.openPage(pageData)
        fromBackButton = false
    }

    /** The card on top went away: the shared current page is this card's page again. */
    fun restorePageHistory() {
        subscribedPageData?.let { currentPageData = it }
    }

    fun onSlide(offset: Float) {
        title.alpha = 1f - offset.coerceIn(0f, 1f)
    }

    fun release() {
        (body as? StemAware)?.stem = null
        body = null
        pageStem = null
        detach()
    }

    override fun onItemTapped(item: SwitchItem) {
        openPage(item.pageData)
    }

    override fun onMeetingSelected(meeting: String) {
        openPage(meeting)
    }

    private fun openPage(pageData: String) {
        updatePageData(pageData)
        closeMenu()
        delegate?.openPage(pageData)
    }
}
