/*
 * Keeps the signed-in user's favourite competitions, fixtures and market groups in memory, and
 * keeps them in step with the web views and stored preferences. The lists are filled from the
 * sports config when it is parsed and replaced by FavouritesChanged messages from web views. Every
 * accepted change is persisted and echoed back to every registered web view as JSON. Competition
 * and fixture entries are turned into stem ids, and the collect and build methods walk the stem
 * tree from those ids to produce the ordered nodes for a favourites view. buildFavouriteNodes
 * relies on collectFixtureNodes refilling favouriteChildNodes before it reads that list.
 */
package com.calbeza.favouriteslib

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.SportsConfig
import com.calbeza.gen6.data.SportsConfigDelegate
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.CounterKey
import com.calbeza.gen6.util.CounterLogger
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson

class FavouritesManager: ViewEventListener, SportsConfigDelegate {

    /**
     * Raw entries as received; only the text before the first "~" is used to form stem ids.
     */
    private var competitions = arrayListOf<String>()
    private var marketGroups = arrayListOf<String>()
    private var fixtures = arrayListOf<String>()
    /**
     * Derived from competitions and fixtures by rebuildIds; they go stale if the raw lists change
     * without a rebuild.
     */
    private var competitionIds = arrayListOf<String>()
    private var fixtureIds = arrayListOf<String>()
    private var overviewNodes = arrayListOf<Stem>()
    /**
     * Reset and refilled by each collectFixtureNodes call, then filtered in buildFavouriteNodes to
     * place favourited fixtures under their group.
     */
    var favouriteChildNodes = arrayListOf<Stem>()

    companion object Manager {
        // Created when the companion is initialised; getInstance always returns this same object.
        private val instance = FavouritesManager()

        fun getInstance(): FavouritesManager {
            return instance
        }
    }

    init {
        // Registers for onConfigParsed, which is the first point where favourites are loaded.
        DataRegistry.sportsConfig.addDelegate(this)
    }

    /**
     * Replaces both id lists with new ones. For example, "123~Name" with languageId 1 and zoneId 2
     * becomes "123_1_2". Entries without "~", including an empty string, split into one part and
     * are skipped.
     */
    private fun rebuildIds() {
        competitionIds = arrayListOf()
        fixtureIds = arrayListOf()

        for (competition in competitions) {
            val parts = competition.split("~")
            if (parts.count() > 1) {
                competitionIds.add("${parts[0]}_${DataRegistry.userSettings.languageId}_${DataRegistry.userSettings.zoneId}")
            }
        }

        for (fixture in fixtures) {
            val parts = fixture.split("~")
            if (parts.count() > 1) {
                fixtureIds.add("${parts[0]}_${DataRegistry.userSettings.languageId}_${DataRegistry.userSettings.zoneId}")
            }
        }
    }

    /**
     * Applies one incoming list only when its type matches currentType. The target is a field list
     * mutated in place, so the field sees the change. An unchanged list is neither persisted nor
     * pushed back to the web views.
     */
    private fun syncFavourites(target: ArrayList<String>, currentType: String, payload: FavouritesData) {
        val tmpTarget = arrayListOf<String>()
        val persistTarget = arrayListOf<String>()
        if (payload.type != currentType) {
            return
        }
        for (item in payload.faves) {
            tmpTarget.add(item)
            persistTarget.add(item)
        }

        // ArrayList equality compares the elements in order, so a reordered list counts as a
        // change.
        if (tmpTarget != target) {
            target.clear()
            target.addAll(tmpTarget)
            when(payload.type) {
                FavouriteKind.COMPETITION.value -> {
                    UserPreferences.putStringList(
                        StringPreferenceKey.FAVOURITED_COMPETITION,
                        persistTarget
                    )
                }
                FavouriteKind.FIXTURE.value -> {
                    UserPreferences.putStringList(
                        StringPreferenceKey.FAVOURITED_FIXTRUE,
                        persistTarget
                    )
                }
                else -> {
                    UserPreferences.putStringList(
                        StringPreferenceKey.FAVOURITED_MARKET_GROUP,
                        persistTarget
                    )
                }
            }
            val newData = arrayListOf<String>()
            for (item in target) {
                newData.add(item)
            }
            val f2d = FavouritesData(payload.type, newData)
            pushToWebViews(f2d)
        }
    }


    /**
     * Serialises once and injects the JSON into each web view as a single-quoted argument to the
     * favourites update callback. Because the loop sits inside the try, an exception stops the
     * remaining web views and is only traced.
     */
    private fun pushToWebViews(data: FavouritesData) {
        try {
            val fGson = Gson()
            val dataToSend = fGson.toJson(data)
            webViews.forEach {
                it.evaluateScript("${NativeCallback.FavouritesUpdate.callbackName}('$dataToSend')", null)
            }
        } catch (ex: Exception) {
            ErrorReporter.trace("Failed to encode FavouritesPayload - $ex")
        }
    }

    /**
     * Handles only FavouritesChanged; every other event type is ignored.
     */
    override fun onMessage(type: NativeEvent, message: String) {
        if (type == NativeEvent.FavouritesChanged) {
            try {
                val favouriteListReceived =
                    Gson().fromJson<FavouritesData>(message, FavouritesDataToken().type)
                // Counted as soon as decoding succeeds, even if the list turns out to be
                // unchanged.
                CounterLogger.increment(CounterKey.InPlayFavourite)

                // Chooses the target list by type, and any unrecognised type goes to marketGroups.
                // Because syncFavourites gets the same type back, its type check always passes
                // here.
                syncFavourites(when(true) {
                    (favouriteListReceived.type == FavouriteKind.COMPETITION.value) -> competitions
                    (favouriteListReceived.type == FavouriteKind.FIXTURE.value) -> fixtures
                    else -> marketGroups
                }, favouriteListReceived.type, favouriteListReceived)


            }catch (e: Exception) {
                ErrorReporter.trace("Failed to decode FavouritesPayload - $e")
            }
            // Sits outside the try, so the ids are rebuilt even when decoding fails.
            rebuildIds()
        }
    }

    //this collects all children from both fixtures and the competition node header node for the fixtureid it was favourited against
    fun collectFixtureNodes(): ArrayList<Stem> {
        // First pass keeps the competition ids whose stems exist in the store; ids with no stem
        // are dropped.
        val fixtureNodes = arrayListOf<Stem>()
        favouriteChildNodes = arrayListOf<Stem>()
        for (favourite in competitionIds) {
            val fixtureForFav = DataRegistry.stemStore.getStem(favourite)
            if (fixtureForFav != null) {
                fixtureNodes.add(fixtureForFav)
            }
        }

        // For each fixture stem found, it is recorded as a child when it appears among the visible
        // children of a market-group-keyed node already collected. It is then checked against its
        // parent.
        for (favourite in fixtureIds) {
            val fixtureForFav = DataRegistry.stemStore.getStem(favourite)
            if (fixtureForFav != null) {
                for (node in fixtureNodes) {
                    if (node.key == HashedValue.marketGroupKey() && node.visibleChildren.contains(fixtureForFav)) {
                        favouriteChildNodes.add(fixtureForFav)
                        break
                    }
                }
                // A fixture whose parent is already collected is not added to fixtureNodes. A
                // fixture with no parent can only have been added by the loop above.
                val parent = fixtureForFav.parent
                //doubleCheck we aren't just doing this  twice
                if (parent != null && !fixtureNodes.contains(parent)) {
                    // A fixture under a competition whose parent is already collected is treated
                    // as a child; otherwise the fixture becomes a top-level node.
                    if (fixtureForFav.key == HashedValue.fixtureKey() && parent.key == HashedValue.competitionKey() &&
                        fixtureNodes.contains(parent.parent)) {
                        favouriteChildNodes.add(fixtureForFav)
                    } else {
                        fixtureNodes.add(fixtureForFav)
                    }
                }
            }
        }
        return fixtureNodes
    }

    /**
     * Rebuilds the overview group nodes that contain favourited competitions or fixtures, with no
     * duplicates.
     */
    fun collectOverviewNodes(): ArrayList<Stem> {
        overviewNodes = arrayListOf<Stem>()
        //here we figure out the overview group node the matched are nested into
        for (competition in competitions) {
            val parts = competition.split("~")
            if (parts.count() > 1) {
                val tempId = "${parts[0]}_${DataRegistry.userSettings.languageId}_${DataRegistry.userSettings.zoneId}"
                if (DataRegistry.stemStore.getStem(tempId) == null) {
                    continue
                }
                // Takes only the piece after the first "C". For example, "C55_1_2" gives
                // "OV_55_1_2" and "AC5C6" gives "OV_5". An id with no "C" is skipped.
                val tempComponents = tempId.split("C")
                if (tempComponents.count() < 2) {
                    continue
                }

                val nodeToFind = "OV_${tempComponents[1].replace("C", "")}"

                val overviewNode = DataRegistry.stemStore.getStem(nodeToFind)
                if (overviewNode != null) {
                    if (!overviewNodes.contains(overviewNode)) {
                        overviewNodes.add(overviewNode)
                    }
                }
            }
        }

        // Fixtures are matched by the shape of their ancestry: a grandparent that is an overview,
        // then a parent that is an overview, then competition, market group and overview up three
        // levels.
        for (fixture in fixtures) {
            if (fixture.contains("~")) {
                val parts = fixture.split("~")
                if (parts.count() > 1) {
                    val tempId = "${parts[0]}_${DataRegistry.userSettings.languageId}_${DataRegistry.userSettings.zoneId}"
                    if (DataRegistry.stemStore.getStem(tempId) == null) {
                        continue
                    }
                    val node = DataRegistry.stemStore.getStem(tempId) ?:continue
                    // A fixture with no grandparent is skipped here, before any of the three
                    // checks, even when its parent is an overview.
                    val parentNode = node.parent?.parent ?: continue
                    if (parentNode.key == HashedValue.overviewKey()) {
                        if (!overviewNodes.contains(parentNode)) {
                            overviewNodes.add(parentNode)
                        }
                        continue
                    } else if (node.parent?.key == HashedValue.overviewKey()) {
                        val overner = node.parent
                        if (overner != null && !overviewNodes.contains(overner)) {
                            overviewNodes.add(overner)
                        }
                    } else if (node.parent?.key == HashedValue.competitionKey() &&
                        node.parent?.parent?.key == HashedValue.marketGroupKey() &&
                        node.parent?.parent?.parent?.key == HashedValue.overviewKey()) {
                        val matchNode = (node.parent ?: continue).parent ?: continue
                        val marketGrouped = matchNode.parent
                        if (marketGrouped != null && !overviewNodes.contains(marketGrouped)) {
                            overviewNodes.add(marketGrouped)
                        }
                    }
                }
            }
        }

        // With zero or one node no sort is needed; otherwise the nodes are ordered by their order
        // string.
        if (overviewNodes.count() > 1) {
            overviewNodes.sortWith(FavouriteOrderComparatorAlt())
        }

        return overviewNodes
    }

    //this collects favourited nodes that came from a fixture item as well as its parent node
    fun buildFavouriteNodes(): ArrayList<Stem> {
        // The local overviewNodes shadows the field. collectFixtureNodes must run before
        // favouriteChildNodes is read below.
        val nodeList = arrayListOf<Stem>()
        val overviewNodes = collectOverviewNodes()
        val fixtureDataNodes = collectFixtureNodes()
        // Direct matches are appended to nodeList as they are found. Grandchild-derived entries
        // wait in tempList and are appended after the whole overview node is processed.
        for (eachNode in overviewNodes) {
            //add overnodes to temp list to get added to order after the contents have been inserted

            val tempList = arrayListOf<Stem>()
            val visibleChildren = eachNode.visibleChildren
            for (child in visibleChildren) {
                val childVisibleChildren = child.visibleChildren
                if (fixtureDataNodes.contains(child)) { //this is a node who has a matching favourite provided
                    // A competition child that is already listed falls through to the else branch
                    // and has its favourite children and visible children added.
                    if (child.key == HashedValue.competitionKey() && !nodeList.contains(child)) {
                        nodeList.add(child)
                    } else {
                        val nodeFavChildren =
                            favouriteChildNodes.filter {
                                (it.parent == child || it.parent?.parent == child)
                            }.toCollection(arrayListOf())

                        // A fixture is gathered when the child is its parent or grandparent; more
                        // than one gathered node is sorted by order string.
                        if (nodeFavChildren.count() > 1)
                        {
                            nodeFavChildren.sortWith(FavouriteOrderComparator())
                        }
                        for (favChild in nodeFavChildren) {
                            var entryChild = favChild
                            // A fixture sitting under a competition is shown through that
                            // competition, so several fixtures of one competition add it only
                            // once.
                            if (favChild.key == HashedValue.fixtureKey() &&
                                favChild.parent?.key == HashedValue.competitionKey()) {
                                entryChild = favChild.parent ?: continue
                            }
                            if (!nodeList.contains(entryChild)) {
                                nodeList.add(entryChild)
                            }
                        }
                        // After the favourites, all visible children of the matched node are added
                        // in their existing order.
                        for (insertGrandChild in childVisibleChildren) {
                            if (!nodeList.contains(insertGrandChild)) {
                                nodeList.add(insertGrandChild)
                            }
                        }
                    }
                }

                // Runs for every child, matched or not, but only for grandchildren that are not
                // yet listed and whose parent child is not listed.
                for (grandchild in childVisibleChildren) {
                    if (!nodeList.contains(grandchild) && !nodeList.contains(child)) {
                        if (fixtureDataNodes.contains(grandchild)){//the node we are working with is a fixtureNode, no need to go deeper
                            var insertable = grandchild
                            if (grandchild.key == HashedValue.fixtureKey()  && grandchild.parent != null) {
                                insertable = grandchild.parent ?: continue
                            }
                            if (!tempList.contains(insertable)) tempList.add(insertable)
                        } else if (grandchild.visibleChildren.count() > 0) {
                            val grandChildVisibleChildren = grandchild.visibleChildren
                            for (fixtureNode in fixtureDataNodes) {
                                if (grandChildVisibleChildren.contains(fixtureNode)) {
                                    tempList.add(grandchild)
                                    break
                                }
                            }
                        }
                    }
                }

            }
            // Appended without checking nodeList, so a node listed directly and also queued here
            // can appear twice.
            for (pendingNode in tempList) {
                nodeList.add(pendingNode)
            }
        }

        return nodeList
    }

    private var webViews = arrayListOf<WebViewContainer>()


    /**
     * When logged out, all three lists and the derived ids are emptied and nothing is pushed. When
     * logged in, each comma-separated config value becomes one entry per piece. For example,
     * "1~a,2~b" gives two entries, while a null value leaves that list empty.
     */
    override fun onConfigParsed(flashVars: SportsConfig) {
        if (!DataRegistry.user.isLoggedIn) {
            marketGroups = arrayListOf()
            fixtures = arrayListOf()
            competitions = arrayListOf()
            rebuildIds()
            return
        }
        marketGroups = arrayListOf()
        fixtures = arrayListOf()
        competitions = arrayListOf()

        val ipffixtures = flashVars.favouriteIpFixtures

        if (ipffixtures != null) {
            val ipffixturesArray = ipffixtures.split(",")

            for (ipffixture in ipffixturesArray) {
                fixtures.add(ipffixture)
            }
        }

        val ipfcom = flashVars.favouriteIpCompetitions

        if (ipfcom != null) {
            val ipfcomArray = ipfcom.split(",")

            for (competition in ipfcomArray) {
                competitions.add(competition)
            }
        }

        val marketGroupPrefs = flashVars.marketGroupPreferences

        if (marketGroupPrefs != null) {
            val marketGroupPrefList = marketGroupPrefs.split(",")

            for (marketGroup in marketGroupPrefList) {
                marketGroups.add(marketGroup)
            }
        }
        rebuildIds()
        // The push is deferred through the validator rather than made inline.
        DataRegistry.validator.invokeLater {
            pushAll()
        }
    }

     /**
      * Registers the web view both for pushes and as a message listener, and sends it the current
      * lists at once. pushAll sends them to every registered web view, not only the new one.
      */
     fun addWebView(webview: WebViewContainer) {
        webViews.add(webview)
        webview.addDelegate(this)
        pushAll()
    }

    /**
     * Does nothing until the config is parsed. After that it pushes market groups, then
     * competitions, then fixtures, each as its own payload built over the live list.
     */
    fun pushAll() {
        if (!DataRegistry.sportsConfig.parsed) {
            return
        }

        val fCData = FavouritesData(FavouriteKind.MARKET_GROUP.value, marketGroups)
        pushToWebViews(fCData)

        val fCop = FavouritesData(FavouriteKind.COMPETITION.value, competitions)
        pushToWebViews(fCop)

        val fFcup = FavouritesData(FavouriteKind.FIXTURE.value, fixtures)
        pushToWebViews(fFcup)
    }

}
