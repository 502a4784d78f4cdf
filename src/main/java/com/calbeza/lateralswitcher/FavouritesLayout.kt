/*
 * Builds the favourites switcher as a vertical list. For each overview node from
 * FavouritesManager, it walks the node's visible competitions and matches them against the
 * favourited fixture nodes. It adds one title header per competition, group or classification,
 * followed by item rows. Within one addClassification call, addingHeaders ensures each header is
 * added only once, and rows whose header has not been placed yet are collected and emitted after
 * the walk. scaleFactor is shared state: headers and groups force 0.7, and addStemRow sets it from
 * getTextScaleFactor only while it is still 0.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.favouriteslib.FavouritesManager
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout

class FavouritesLayout(context: Context): LateralSwitcher2(context) {

    /**
     * Maps each header's k value (or "" when it has none) to its child index; a repeated key keeps
     * only the latest index.
     */
    private val stemIndexByTitle = mutableMapOf<String, Int>()

    var favouritesStems = arrayListOf<Stem>()

    /**
     * Holds parents already used as a header's stem when the header had no title of its own, so
     * the same parent is not borrowed twice.
     */
    private var shownStems = arrayListOf<Stem>()

    /**
     * Holds every stem passed to addStemRow; addFixtures clears it at the start of each call, so
     * its duplicate checks cover one competition's rows.
     */
    private var renderedStems = arrayListOf<Stem>()

    private fun addClassification(classification: Stem) {
        // Every favourited fixture node is checked against every visible competition, so one stem
        // can trigger work for each competition it matches.
        val stemsToShow = FavouritesManager.getInstance().collectFixtureNodes()
        val addingHeaders = mutableListOf<Stem>()
        val rowsWithMissingParentHeader = mutableListOf<Stem>()

        delegate?.onSelectionCleared2()

        val competitions = classification.visibleChildren

        competitions.forEach { competition ->

            val groups: MutableList<Stem>? = competition.visibleChildren

            stemsToShow.forEach { stem ->

                when {
                    stem == competition &&  stem.key == HashedValue.competitionKey -> {
                        addCompetitionHeader(competition)
                        addingHeaders.add(competition)
                        addFixtures(competition)
                    }

                    // A favourited group that is the competition itself goes under the
                    // classification header; one that is a visible child group of the competition
                    // is deferred until after the walk.
                    stem.key == HashedValue.groupKey -> {
                       stem.takeIf { it == competition }?.also {
                            if (!addingHeaders.contains(classification)) {
                                addCompetitionHeader(classification)
                                addingHeaders.add(classification)
                            }
                            addStemRow(it)
                        } ?: run {
                           groups?.forEach { group ->
                               if (stem == group) {
                                   rowsWithMissingParentHeader.add(group)
                               }
                           }
                       }
                    }
                    // For a favourited fixture inside a group: if the group is this competition,
                    // the group header and its fixtures are added only the first time. If the
                    // group sits directly under this competition, the fixture is deferred instead.
                    stem.key == HashedValue.fixtureKey -> {
                        stem.parent?.takeIf { it.key == HashedValue.groupKey }?.also { group ->
                            if (group == competition) {
                                val groupAdded = addingHeaders.contains(group)
                                if (!groupAdded) {
                                    addCompetitionHeader(group)
                                    addingHeaders.add(group)
                                }
                                scaleFactor = 0.7f
                                if (!groupAdded) addFixtures(group)
                            } else {
                                group.takeIf { it.parent?.key == HashedValue.competitionKey }?.also {
                                    if (it.parent == competition) {
                                        rowsWithMissingParentHeader.add(stem)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Deferred rows get their header here. For a fixture, the parent is replaced by the
        // grandparent when the parent is not a competition and the grandparent is. For example,
        // fixture → group → competition lands under the competition header; otherwise the direct
        // parent is kept.
        rowsWithMissingParentHeader.forEach { stemWithMissingParentHeader ->
            var rowsParent: Stem? = stemWithMissingParentHeader.parent ?: return
            if (stemWithMissingParentHeader.key == HashedValue.fixtureKey) {
                rowsParent = rowsParent?.takeIf {
                    it.key != HashedValue.competitionKey
                } ?. parent ?.takeIf { it.key == HashedValue.competitionKey } ?: rowsParent
            }

            rowsParent?.also {

                if (!addingHeaders.contains(it)) {
                    addCompetitionHeader(it)
                    addingHeaders.add(it)
                }
                addStemRow(stemWithMissingParentHeader)
            }
        }
    }

    /**
     * The row is marked rendered before the parent check, so a stem without a parent is recorded
     * but gets no title and no item.
     */
    private fun addStemRow(stemRow: Stem) {
        renderedStems.add(stemRow)
        val parent = (stemRow.parent ?: return)
        titles.add(HashedValue.title(stemRow.data) ?: "")
        val menuId = parent.data.getString(HashedValue.menuIdKey) ?: ""
        val stemId = HashedValue.k(stemRow.data)

        // "OV" stems with a registered menu get their own menu item unless the parent's mode is "2"
        if ((stemId ?: "").startsWith("OV") && MessageTypes.types[menuId] != null) {
            if (parent.data.getString(HashedValue.modeKey) != "2") {
                insertInPlayMenuItem(menuId, stemRow)
                return
            }
        }
        // Only computes a scale when none is set yet, so a 0.7 forced earlier by a header or group
        // is kept.
        if (scaleFactor == 0f) {
            scaleFactor = getTextScaleFactor()
        }
        appendMenuItem(stemRow)
    }

    override fun addCompetitionHeader(competition: Stem) {
        val item = LateralTitleView(context)
        // A competition in mode "2" that has visible children shows its competitionKey attribute
        // and forces the 0.7 scale.
        if (competition.visibleChildren.size > 0 && competition.data.getString(HashedValue.modeKey) == "2") {
            item.text.stemAttributeName = HashedValue.competitionKey
            scaleFactor = 0.7f
        }

        item.percentWidth = WidthFraction.Full.value
        // Without a title, the header borrows a nameKey parent that has not been shown yet;
        // otherwise it is added with no stem.
        if (HashedValue.title(competition.data) != null) {
            item.stem = competition
        } else {
            competition.parent?.also {
                if (it.key == HashedValue.nameKey && !shownStems.contains(it)) {
                    item.stem = it
                    shownStems.add(it)
                }
            }
        }

        item.height = 45f
        item.delegate = this
        appendChild(item)
        stemIndexByTitle.put(HashedValue.k(competition.data) ?: "", children.indexOf(item))
    }

    /**
     * Adds rows for favourites whose parent or grandparent is the competition, sorted by sortKey.
     * A fixture inside a group is replaced by its group, so two favourited fixtures of one group
     * yield a single group row. Visible children not yet rendered are appended after them.
     */
    override fun addFixtures(competition: Stem) {

        val stems = FavouritesManager.getInstance()
            .favouriteChildNodes

        renderedStems = arrayListOf()

        val processedStems = mutableListOf<Stem>()

        stems.filter {

            it.parent == competition ||
                    it.parent?.parent == competition
        }.forEach {
            processedStems.add(it)
        }

        if (processedStems.size > 1) {
            processedStems.sortWith(TitleComparator())
        }

        processedStems.forEach {

            if (!renderedStems.contains(it)) {
                var stem = it

                if (it.key == HashedValue.fixtureKey) {
                    if (it.parent?.key == HashedValue.groupKey) {
                        stem = it.parent ?: return@forEach
                    }
                }

                if (!renderedStems.contains(stem)) addStemRow(stem)
            }
        }

        competition.visibleChildren.forEach {
            if (!renderedStems.contains(it)) {
                addStemRow(it)
            }
        }
    }

    /**
     * Sets the vertical layout first, then adds one classification block per overview node.
     */
    override fun createChildren() {
        layout = verticalLayout(10f, 20f, 0f, 40f)

        val nodes = FavouritesManager.getInstance().collectOverviewNodes()

        nodes.forEach {
            addClassification(it)
        }
    }

    /**
     * Favourite rows always use a 0.70 scale and the layout's lineColor, with this layout as their
     * delegate.
     */
    override fun appendMenuItem(stem: Stem, index: Int?) {
        val item = FavouriteItemView(context)
        item.stem = stem
        item.lineColor = lineColor
        item.enforcedScaleFactor = 0.70f
        item.delegate = this
        appendChild(item)
    }

    /**
     * Orders stems by their sortKey strings; compareValues places a missing key before any present
     * one.
     */
    inner class TitleComparator : Comparator<Stem> {
        override fun compare(stem0: Stem?, stem1: Stem?): Int {
            val keyStem0 = stem0?.data?.getString(HashedValue.sortKey)
            val keyStem1 = stem1?.data?.getString(HashedValue.sortKey)
            return compareValues(keyStem0, keyStem1)
        }
    }
}
