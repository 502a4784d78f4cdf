/*
 * Runs a lateral switcher whose menu lists the user's favourites as fixtures ordered by
 * classification position, stat value and favourites order. `buildFixtureList` runs at most once,
 * from whichever of `selectMenuItem`, `onItemSelected` or `showTopic` comes first, and gives the
 * sorted `fixtureList` to the menu. `getNeighbourStems` and `navigateToChild` then read that
 * order, and the `menu` setter hands the same `fixtureList` instance to any replacement menu.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.cardstack.SwipeTopics
import com.calbeza.favouriteslib.FavouritesManager
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.y
import com.calbeza.overviewstatsmodule.Fixture
import com.calbeza.overviewstatsmodule.FixtureList
import com.calbeza.overviewstatsmodule.OverviewStat
import com.calbeza.overviewstatsmodule.OverviewStatRegistry
import com.calbeza.overviewstatsmodule.SortOrderRegistry
import com.calbeza.overviewstatsmodule.StatType
import java.lang.ref.WeakReference
import kotlin.reflect.full.primaryConstructor
import app.theme.ThemeColors

class SortableLateralSwitcher(context: Context) : LateralSwitcherBase(context) {

    private var sortableMenu: FixtureStatsListView = FixtureStatsListView(context)
    private val fixtureList = FixtureList()
    /**
     * Maps a favourite's topic to its index among favourites that have a topic; the comparator
     * uses it as the final tie-break.
     */
    private val competitionOrderLookup = LinkedHashMap<String?, Int>()
    /**
     * `fixtureList` is never cleared, so this flag keeps a second build from appending every
     * favourite again.
     */
    private var listBuilt = false

    override var menu: SwitcherPanel
        get() = sortableMenu
        set(value) {
            (value as? FixtureStatsListView)?.let {
                sortableMenu = it
                it.stem = stem
                sortableMenu.fixtureList = fixtureList
            } ?: run {
                ErrorReporter.trace("A new sortable menu was not returned")
            }
        }

    override fun recreateMenu() {
        menu = FixtureStatsListView(context)
    }

    override fun selectMenuItem(stem: Stem, id: String) {
        menu.delegate = this
        menu.percentWidth = WidthFraction.Full.value
        menu.stem = stem
        if (!listBuilt) {
            buildFixtureList()
        }
        // `leagueBased` is true for any Stem whose key differs from the league key.
        menu.leagueBased = stem.key != HashedValue.leagueKey
        menu.activeId = id
        menu.lineColor = if (inplay) classificationLineColor else ThemeColors.forest
        menu.markNeedsCreate()
        attachMenu()
        scrollableContent.appendChild(menu)
        menuHeader.alpha = 0f

        // The child whose id matches becomes active and selected, and every other view child is
        // made transparent. The one-shot `postLayout` callback moves the content so the active
        // item sits at the top (an item at y 120 gives y -120), then removes itself.
        menu.children.forEach {
            val item = it as? LateralSwitcherItem
            if (item != null && matchesId(item.id, id)) {
                activeItemInstance = item
                item.handleSelection()
                scrollableContent.postLayout = {
                    activeItemInstance?.let { activeItem ->
                        scrollableContent.y = 0 - activeItem.y
                        applyScrollPosition()
                        scrollableContent.postLayout = null
                    }
                }
            } else {
                (it as? android.view.View)?.alpha = 0f
            }
        }
    }

    override fun onItemSelected(item: LateralSwitcherItem, stem: Stem) {
        super.onItemSelected(item, stem)
        if (!listBuilt) {
            buildFixtureList()
        }
    }

    override fun showTopic(activeItemTopic: String): Boolean {
        super.showTopic(activeItemTopic)
        // Both branches return true, so callers always get true.
        return if (!listBuilt) {
            buildFixtureList()
            true
        } else {
            true
        }
    }

    /**
     * Neighbours are found by identity between each fixture's Stem and the active item's Stem.
     * With fixtures A, B, C and B active, the result is (A, B, C); with A active it is (null, A,
     * B). If nothing matches, all three are null.
     */
    override fun getNeighbourStems(): SwipeTopics {
        if (fixtureList.fixtures.isEmpty()) {
            return super.getNeighbourStems()
        }
        var previousStem: String? = null
        var currentStem: String? = null
        var nextStem: String? = null
        for (i in 0 until fixtureList.fixtures.size) {
            if (fixtureList.fixtures[i].stem === (activeItemInstance as? StemAware)?.stem) {
                if (i > 0) {
                    previousStem = getStemTopic(fixtureList.fixtures[i-1].stem)
                }
                currentStem = getStemTopic(fixtureList.fixtures[i].stem)

                if (i < fixtureList.fixtures.size - 1) {
                    nextStem = getStemTopic(fixtureList.fixtures[i+1].stem)
                }
            }
        }
        return SwipeTopics(previousStem, currentStem, nextStem)
    }

    override val idealScroll: Float
        get() = activeItemInstance?.y?.minus(cross.height) ?: 0f

    override fun setMenuTitle(menuStem: Stem, s: String?) {}

    private fun buildFixtureList() {
        var index = 0
        // Every favourite becomes a Fixture, but `index` advances only for those with a topic, so
        // the lookup indices stay consecutive.
        FavouritesManager.getInstance().buildFavouriteNodes().forEach { stem ->
            stem.data.get(HashedValue.topicKey)?.let {
                competitionOrderLookup[it] = index
                index++
            }
            fixtureList.fixtures.add(Fixture(WeakReference(fixtureList), stem))
        }
        // Fixtures without a position or a sort order message keep no observer. For a SPECIAL type
        // the stat class is found by its order name, otherwise by its type, and is built through
        // its primary constructor with no arguments.
        fixtureList.fixtures.forEach { fixture ->
            if (fixture.position == null) {
                return@forEach
            }
            val sortOrderMessage = SortOrderRegistry.sortOrderMessages[fixture.position] ?: return@forEach
            val observer: OverviewStat? = if (sortOrderMessage.sortOrderType == StatType.SPECIAL) {
                val node = OverviewStatRegistry.byName[sortOrderMessage.order ?: ""] ?: return@forEach
                node.primaryConstructor?.call() as OverviewStat? //Creates Custom Sort
            } else {
                val node = OverviewStatRegistry.byType[sortOrderMessage.sortOrderType] ?: return@forEach
                node.primaryConstructor?.call() as OverviewStat?  //Creates Standard Sort
            }

            fixture.observer = observer
            fixture.statName = sortOrderMessage.order
            fixture.observer?.setSortOrder(sortOrderMessage.sortOrderType, sortOrderMessage.order)
        }

        // Fixtures are ordered by position, then sort value, then favourites order.
        fixtureList.fixtures.sortWith { f1, f2 ->
            val sortId1 = f1.position
            val sortId2 = f2.position

            if (sortId1 != null && sortId2 != null && sortId1 != sortId2) {
                // A higher position comes first: with positions 2 and 5 this returns 1, so the
                // fixture at 5 sorts before the one at 2.
                if (sortId1 < sortId2) 1 else -1
            } else if (sortId1 == null || sortId2 == null) {
                ErrorReporter.trace("OverviewStatsModule Error: Favourites Switcher is missing classification id")
                // A fixture without a position sorts after one that has a position, and two such
                // fixtures compare equal.
                if (sortId1 == sortId2) 0 else if (sortId1 == null) 1 else -1
            } else {
                val sortOrder1 = f1.sortValue
                val sortOrder2 = f2.sortValue
                val topic1 = f1.stem.data.get(HashedValue.topicKey)
                val topic2 = f2.stem.data.get(HashedValue.topicKey)
                val competitionOrder = competitionOrderLookup[topic1]
                val competitionOrder2 = competitionOrderLookup[topic2]
                val sortMessageForTopic = SortOrderRegistry.sortOrderMessages[sortId1]
                // Only `sortId1` is looked up because both positions are equal in this branch.
                // When no message is found, the order defaults to ascending.
                val ascending = sortMessageForTopic?.ascending ?: true

                if (sortOrder1 != null && sortOrder2 != null && sortOrder1 != sortOrder2) {
                    // When ascending, the smaller value comes first: for values 3 and 7 this
                    // returns -1. A fixture without a sort value sorts after one with a value.
                    if (when (ascending) {
                            true -> sortOrder1 > sortOrder2
                            else -> sortOrder1 <= sortOrder2
                        }
                    ) 1 else -1
                } else if (sortOrder1 == null && sortOrder2 != null) {
                    1
                } else if (sortOrder2 == null && sortOrder1 != null) {
                    -1
                } else {
                    //Base case for SortMessage
                    if (topic1 != null && topic2 != null && competitionOrder != null && competitionOrder2 != null) {
                        // Equal sort values fall back to the order of the favourites list, read in
                        // the same direction.
                        if (competitionOrder == competitionOrder2) 0
                        else if (when (ascending) {
                                true -> competitionOrder > competitionOrder2
                                else -> competitionOrder <= competitionOrder2
                            }
                        ) 1 else -1
                    } else {
                        // If a topic or its favourites index is missing, the fixtures are traced
                        // and treated as equal.
                        ErrorReporter.trace(
                            "SortableLateralSwitcher error. SortOrder missing or competitionOrderLookup incomplete",
                            "$f1 topic: $topic1, $f1 sortOrder: $sortOrder1, $f2 topic: $topic2, $f2 sortOrder: $sortOrder2, competitionOrderLookup: $competitionOrderLookup"
                        )
                        0
                    }
                }
            }
        }
        sortableMenu.fixtureList = fixtureList
        listBuilt = true
    }

    override fun navigateToChild(pd: String) {
        // `showTopic` runs once for each fixture whose Stem topic equals `pd`, using that
        // fixture's topic value, or "" when it has none.
        if (fixtureList.fixtures.isEmpty()) return
        fixtureList.fixtures.forEach { fixture ->
            if (getStemTopic(fixture.stem) == pd) {
                showTopic(fixture.stem.data.get(HashedValue.topicKey) ?: "")
            }
        }
    }
}
