/*
 * Builds and orders the list of fixtures that a lateral switcher steps through. Setting a stem
 * with a parent looks up a sort order message by the parent's numeric topic key and then sorts.
 * Sorting gathers the fixtures afresh from the stem tree and gives each one an OverviewStat
 * observer, built by reflection. It then orders them by stat value, falling back to their gather
 * position, and hands the list to the sortable menu. The sorted list drives navigation, swipe
 * neighbours and menu selection, and the `sorted` flag keeps repeat setup calls from sorting
 * again.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.cardstack.SwipeTopics
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.y
import com.calbeza.overviewstatsmodule.Fixture
import com.calbeza.overviewstatsmodule.FixtureList
import com.calbeza.overviewstatsmodule.OverviewStat
import com.calbeza.overviewstatsmodule.OverviewStatRegistry
import com.calbeza.overviewstatsmodule.SortOrderMessage
import com.calbeza.overviewstatsmodule.SortOrderRegistry

import com.calbeza.overviewstatsmodule.StatType
import java.lang.ref.WeakReference
import kotlin.reflect.full.primaryConstructor
import app.theme.ThemeColors

class SortableLateralSwitcher2(context: Context) : LateralSwitcher5(context) {
    /**
     * Stays null until the stem setter finds a registered message, and every gather and sort
     * method returns early while it is null.
     */
    private var sortOrderMessage: SortOrderMessage? = null
    private var _stem: Stem? = null
    /**
     * Backing store for the overridden `menu` property; only a SortableMenu is ever stored here.
     */
    private var sortableMenu: SortableMenu = SortableMenu(context)

    internal var fixtureList = FixtureList()
    /**
     * Maps each topic key to its position in gather order, counting only children that have a
     * topic key; for topics A, B, C it holds A=0, B=1, C=2. This class never clears it, so a later
     * gather overwrites keys it has seen before.
     */
    val competitionOrderLookup = mutableMapOf<String, Int>()
    /**
     * Set only when sortFixtures gets past the direction check. The stem setter and selectMenuItem
     * sort only while it is false, whereas onItemSelected sorts regardless.
     */
    private var sorted = false

    /**
     * Walks each phase under the given stem and then each phase's children. The ordinal carries on
     * across phases, so X and Y in phase one and Z in phase two get 0, 1 and 2.
     */
    private fun addNestedFixtures(stem: Stem) {
        if (sortOrderMessage == null)
            return
        var topicOrdinal = 0
        stem.visibleChildren.forEach { phase ->
            phase.visibleChildren.forEach { child ->
                val sortKey = child.data.getString(HashedValue.topicKey)
                if (sortKey != null) {
                    competitionOrderLookup[sortKey] = topicOrdinal
                    topicOrdinal++
                }
                val fixture = Fixture(WeakReference(fixtureList), stem = child)
                sortOrderMessage?.let { message ->
                    val name = message.order
                    val byName = OverviewStatRegistry.byName[name]
                    val byType = OverviewStatRegistry.byType[message.sortOrderType]

                    // SPECIAL with a name found in the name registry uses that class; any other
                    // case falls to the type registry, and when neither matches the observer stays
                    // null but the fixture is still added.
                    if (name != null && byName != null && message.sortOrderType == StatType.SPECIAL) {
                        fixture.observer = byName.primaryConstructor?.call() as OverviewStat?
                    } else if (byType == null) {
                        ErrorReporter.trace(message = "OverviewStatsModule Error: Unable to find sortProvider for orderType",
                            metaData = "SortOrderMessage {classification: ${message.classification}, orderType: ${message.sortOrderType},orderName: ${message.orderName}, order: ${message.order}, market: ${message.market},participant: ${message.participant}, handicap: ${message.handicap}, ascending: ${message.ascending}}")
                    } else {
                        fixture.observer = byType.primaryConstructor?.call() as OverviewStat?
                    }
                    // Unlike the flat path, this sets statName and calls setSortOrder even when
                    // the name is null.
                    fixture.statName = name
                    fixture.observer?.setSortOrder(message.sortOrderType, name)
                }
                fixtureList.fixtures.add(fixture)
            }
        }
    }

    private fun addFlatFixtures(stem: Stem) {
        if (sortOrderMessage == null)
            return
        var topicOrdinal = 0
        stem.visibleChildren.forEach { child ->
            val sortKey = child.data.getString(HashedValue.topicKey)
            if (sortKey != null) {
                competitionOrderLookup[sortKey] = topicOrdinal
                topicOrdinal ++
            }

            val fixture = Fixture(WeakReference(fixtureList), stem = child)
            sortOrderMessage?.let { message ->
                val name = message.order
                val byName = OverviewStatRegistry.byName[name]
                val byType = OverviewStatRegistry.byType[message.sortOrderType]

                if (name != null && byName != null && message.sortOrderType == StatType.SPECIAL) {
                    fixture.observer = byName.primaryConstructor?.call() as OverviewStat?
                } else if (byType == null) {
                    ErrorReporter.trace(message = "OverviewStatsModule Error: Unable to find sortProvider for orderType",
                        metaData = "SortOrderMessage {classification: ${message.classification}, orderType: ${message.sortOrderType},orderName: ${message.orderName}, order: ${message.order}, market: ${message.market},participant: ${message.participant}, handicap: ${message.handicap}, ascending: ${message.ascending}}")
                } else {
                    fixture.observer = byType.primaryConstructor?.call() as OverviewStat?
                }
                // A null name skips setSortOrder only; the fixture is still added below.
                if (name == null)
                    return@let
                fixture.observer?.setSortOrder(message.sortOrderType, name)
            }
            fixtureList.fixtures.add(fixture)
        }
    }

    private fun sortFixtures() {
        if (sortOrderMessage == null)
            return

        val stem = _stem ?: return
        // Competition sorting is only logged; the sort still goes ahead.
        if (sortOrderMessage?.sortOrderType == StatType.COMPETITION) {
            InfoReporter.log(LogGroup.GENERAL_ENTRY, "SortableInplayMenu should not be used for competition sorting.")
        }

        val parentStem = stem.parent
        // A stem with no parent, or the root key, is read flat; any other stem is treated as one
        // phase and fixtures are gathered from all phases under its parent. Each sort builds the list afresh.
        fixtureList.fixtures.clear()
        when {
            parentStem == null -> addFlatFixtures(stem)
            stem.key != HashedValue.rootKey() -> addNestedFixtures(parentStem)
            else -> addFlatFixtures(stem)
        }

        val ascending = sortOrderMessage?.ascending
        // With no direction the list stays gathered but unsorted, `sorted` stays false and the
        // menu keeps its old list.
        if (ascending == null) {
            ErrorReporter.trace("OverviewStatsModule Error: No ordering direction",
                "SortOrderMessage {classification: ${sortOrderMessage?.classification}, orderType: ${sortOrderMessage?.sortOrderType}, orderName: ${sortOrderMessage?.orderName}, order: ${sortOrderMessage?.order}, market: ${sortOrderMessage?.market},participant: ${sortOrderMessage?.participant}, handicap: ${sortOrderMessage?.handicap}, ascending: ${sortOrderMessage?.ascending}}")
            return
        }

        // Sort by the stat value first, then fall back to the competition order
        fixtureList.fixtures.sortWith { fixture, next ->
            val fixtureSortOrder = fixture.sortValue
            val nextSortOrder = next.sortValue

            val fixtureSortKey = fixture.stem.data.getString(HashedValue.topicKey)
            // Both keys of one pair are read with the selector the lookup was built with.
            val nextSortKey = next.stem.data.getString(HashedValue.topicKey)

            val fixtureCompetitionOrder = competitionOrderLookup[fixtureSortKey]
            val nextCompetitionOrder =  competitionOrderLookup[nextSortKey]

            when {
                // When both values are present and differ, ascending puts 3 before 5 (3 vs 5 gives
                // -1) and descending puts 5 first.
                fixtureSortOrder != null && nextSortOrder != null && fixtureSortOrder != nextSortOrder -> {
                    return@sortWith if (ascending) {
                        if (fixtureSortOrder > nextSortOrder) 1 else -1
                    } else {
                        if (fixtureSortOrder > nextSortOrder)  -1 else 1
                    }
                }
                // A fixture with no stat value goes after one that has a value, whichever
                // direction is chosen.
                fixtureSortOrder == null && nextSortOrder != null -> return@sortWith 1
                nextSortOrder == null && fixtureSortOrder != null -> return@sortWith -1
                // Reached when both values are null or equal. A missing topic or lookup entry
                // leaves the pair tied at 0 and is traced.
                fixtureSortKey == null || nextSortKey == null || fixtureCompetitionOrder == null || nextCompetitionOrder == null -> {
                    ErrorReporter.trace(message = "SortableLateralSwitcher error. SortOrder missing or competitionOrderLookup incomplete",
                        metaData = "$fixture topic: $fixtureSortKey, $fixture sortOrder: $fixtureSortOrder, " +
                                "$next topic: $nextSortKey, $next sortOrder: $nextSortOrder, " +
                                "competitionOrderLookup: $competitionOrderLookup"
                    )
                    return@sortWith 0
                }
                else -> {
                    // Ties keep gather order when ascending and reverse it when descending.
                    return@sortWith if (ascending) {
                            fixtureCompetitionOrder.compareTo(nextCompetitionOrder)
                        }else {
                            nextCompetitionOrder.compareTo(fixtureCompetitionOrder)
                        }
                }
            }
        }

        // The menu gets the same list object, so any later rebuild of fixtureList is seen through
        // it too.
        sortableMenu.fixtureList = fixtureList

        sorted = true
    }

    /**
     * Checks every fixture and calls showTopic for each one whose stem topic equals pd, not just
     * the first; a missing topic key is passed as an empty string.
     */
    override fun navigateToChild(pd: String) {
        if (fixtureList.fixtures.isEmpty()) {
            return
        }

        fixtureList.fixtures.forEach {
            val topic = getStemTopic(it.stem)
            if (topic == pd) {
                showTopic(it.stem.data.getString(HashedValue.topicKey) ?: "")
            }
        }
    }

    override fun selectMenuItem(stem: Stem, id: String) {
        menu.delegate = this
        menu.percentWidth = WidthFraction.Full.value

        if (!sorted) {
            sortFixtures()
        }

        // Rows are league based for any stem other than the root key.
        menu.leagueBased = stem.key != HashedValue.rootKey()
        menu.activeId = id
        menu.lineColor = if (inplay) classificationLineColor else ThemeColors.forest
        // An in-play child overrides both the scale and the line colour set just above.
        if (hasInplayChild(stem)) {
            menu.scaleFactor = 0.7f
            menu.lineColor = ThemeColors.forest
        }
        menu.notifyPather()
        attachMenu()
        scrollableContent.appendChild(menu)

        menuHeader.alpha = 0f
        // Hides every child except the item whose id matches, which becomes the active item and is
        // selected.
        menu.children.forEach {
            val target = (it as? LateralSwitcherItem)
            if (target != null) {
                if (matchesId(target.id, id)) {
                    activeItemInstance = target
                    target.handleSelection()

                    // After layout, shifts the content up by the active item's y so the item sits
                    // at the top. The callback then clears itself so it runs once.
                    scrollableContent.postLayout = {
                        activeItemInstance?.apply {
                            scrollableContent.y = -y
                            animateToMenu()
                            scrollableContent.postLayout = null
                        }
                    }
                } else {
                    (it as? android.view.View)?.alpha = 0f
                }
            } else {
                (it as? android.view.View)?.alpha = 0f
            }
        }
    }

    override var stem: Stem?
        get() = _stem
        set(value) {
            _stem = value
            val parentStem = value?.parent
            // The parent's topic key must parse as an Int; for "12" the message at 12 is loaded
            // and sorting runs. A non-numeric or missing key leaves the message unchanged and
            // nothing is sorted.
            if (parentStem != null && !sorted) {
                parentStem.data.getString(HashedValue.topicKey)?.toIntOrNull()?.let {
                    sortOrderMessage = SortOrderRegistry.sortOrderMessages[it]
                    sortFixtures()
                }
            }
        }

    override fun onItemSelected(item: LateralSwitcherItem, stem: Stem) {
        super.onItemSelected(item, stem)
        // Rebuilds and re-sorts the list on every selection, whatever the `sorted` flag says.
        sortFixtures()
    }

    override fun getNeighbourStems(): SwipeTopics {
        if (fixtureList.fixtures.isEmpty())
            return super.getNeighbourStems()

        var previousStem : String? = null
        var currentStem : String? = null
        var nextStem : String? = null

        // Finds the active item's stem by identity in the sorted list. At index 0 of three it
        // gives (null, t0, t1), and if there is no match all three are null.
        for (i in 0 until fixtureList.fixtures.size) {
            val s = fixtureList.fixtures[i].stem
            if (s === (activeItemInstance as? StemAware)?.stem) {
                if (i > 0) previousStem = getStemTopic(fixtureList.fixtures[i - 1].stem)
                currentStem = getStemTopic(fixtureList.fixtures[i].stem)
                if (i < fixtureList.fixtures.size - 1) nextStem = getStemTopic(fixtureList.fixtures[i + 1].stem)
            }
        }

        return SwipeTopics(previousStem, currentStem, nextStem)
    }

    override val idealScroll: Float
        get() = activeItemInstance?.y?.minus(cross.height)  ?: 0f

    override var menu: SwitcherPanel
        get() = sortableMenu
        set(value) {
            // A new SortableMenu receives the current stem and fixture list; any other panel is
            // traced and the old menu is kept.
            if (value is SortableMenu) {
                sortableMenu = value
                value.stem = stem
                value.fixtureList = fixtureList
            } else
                ErrorReporter.trace("A new sortable menu was not returned")
        }

    /**
     * Left empty so this switcher shows no menu title.
     */
    override fun setMenuTitle(menuStem: Stem, title: String?) {}

    /** The title keeps its own id, the event key its menu's rows are built with, not the topic. */
    override fun showStaticItem(activeItemTopic: String, menuStem: Stem, activeItemStem: Stem) {
        super.showStaticItem(activeItemTopic, menuStem, activeItemStem)
        // Runs after the base call, so it replaces whatever id that call gave the static item.
        staticItemInstance?.id = ""
    }

    override fun recreateMenu() {
        // Goes through the `menu` setter, so the new menu picks up the current stem and fixture
        // list.
        menu = SortableMenu(context)
    }
}
