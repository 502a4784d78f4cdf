/*
 * Specializes LateralSwitcher5 so that a requested topic is resolved through the stem store.
 * In-play stems redirect to an overview topic, while other stems subscribe to a classification
 * path and select the stem that path yields. buildOverviewTopic prefers an event-and-class topic
 * and falls back to one built from the sport, region, competition, market and class ids; both end
 * with the user's language and zone ids. The scoreboard is made non-interactive, the card title's
 * underline is hidden and its taps do nothing, and no neighbour stems are offered for swiping.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.cardstack.SwipeTopics
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.ValidatedLayout

class InPlayLateralSwitcher(context: Context) : LateralSwitcher5(context) {

    /**
     * With event 12, class 3, language 1 and zone 4, the first topic is "OV12C3A_1_4"; the
     * fallback topic is used only when the store has no stem for that topic.
     */
    private fun buildOverviewTopic(stem: Stem): String {
        val i = stem.data
        var overviewTopic = ""
        val event = i.getString(HashedValue.eventKey())
        if (event != null) {
            val section = i.getString(HashedValue.classKey())
            if (section != null) {
                overviewTopic = "OV" + event + "C" + section + "A_" + DataRegistry.userSettings.languageId + "_" + DataRegistry.userSettings.zoneId
            }
        }
        // Fall back to the topic built from the full classification ids.
        if (DataRegistry.stemStore.getStem(overviewTopic) == null) {
            // Each early return hands back the current topic even though the store holds no stem
            // for it.
            val sport = i.getString(HashedValue.sportKey()) ?: return overviewTopic
            val region = i.getString(HashedValue.regionKey()) ?: return overviewTopic
            val competition = i.getString(HashedValue.competitionKey()) ?: return overviewTopic
            val market = i.getString(HashedValue.marketKey()) ?: return overviewTopic
            val section = i.getString(HashedValue.classKey()) ?: return overviewTopic
            overviewTopic = "OV" + sport + region + competition + market + "C" + section + "A_" + DataRegistry.userSettings.languageId + "_" + DataRegistry.userSettings.zoneId
        }
        return overviewTopic
    }

    /**
     * Always returns true; when the store has no stem for the rewritten topic, nothing is shown or
     * subscribed.
     */
    override fun showTopic(activeItemTopic: String): Boolean {
        // The first "BB" in the topic is replaced before the lookup.
        val topic = activeItemTopic.replaceFirst("BB", "RPB")

        DataRegistry.stemStore.getStem(topic)?.let { stem ->
            var isInPlay = false
            val i = stem.data

            // Only the exact string "1" marks a stem as in-play; any other value, or a missing
            // flag, takes the classification path below.
            if (i.getString(HashedValue.inPlayFlag()) == "1") {
                isInPlay = true
                val inPlayTopic = "OVInPlay_${DataRegistry.userSettings.languageId}_${DataRegistry.userSettings.zoneId}"
                // When the in-play overview is not yet stored, showing is moved into the
                // subscription callback, so buildOverviewTopic reads the store at callback time
                // rather than now.
                if (DataRegistry.stemStore.getStem(inPlayTopic) == null) {
                    DataRegistry.dispatcher.subscribe(inPlayTopic) {
                        val overviewTopic = buildOverviewTopic(stem)
                        super.showTopic(overviewTopic)
                    }
                } else super.showTopic(buildOverviewTopic(stem))
            }

            if (!isInPlay) {
                // A missing id ends the call with true and no subscription.
                val class_ = i.getString(HashedValue.classKey()) ?: return true
                val sport = i.getString(HashedValue.sportKey()) ?: return true
                val region = i.getString(HashedValue.regionKey()) ?: return true
                val competition = i.getString(HashedValue.competitionKey()) ?: return true
                val market = i.getString(HashedValue.marketKey()) ?: return true
                // The callback receives a stem path and selects that stem only if the store
                // already holds it.
                DataRegistry.dispatcher.subscribe("#AC#B$class_#C$sport#D$region#E$competition#F$market") { stemPath ->
                    val matchedStem = DataRegistry.stemStore.getStem(stemPath) ?: return@subscribe
                    selectStem(matchedStem)
                }
            }
        }

        return true
    }

    override fun setupInplayScoreboard(menuStem: Stem, inplayScoreboard: ValidatedLayout) {
        // The scoreboard in this switcher ignores user interaction.
        inplayScoreboard.userInteractionEnabled = false
    }

    override fun configureCardTitle(menuStem: Stem, cardTitle: CardTitle, breadCrumbData: Array<String>) {
        cardTitle.hideUnderLine = true
        // Replacing the handler turns title taps into no-ops; menuStem and breadCrumbData are not
        // used here.
        cardTitleCont.tapHandler = { _: TapEvent ->
            // do nothing
        }
    }

    override fun getNeighbourStems(): SwipeTopics {
        // With every side null, there is nothing to swipe to in either direction.
        return SwipeTopics(
            left = null,
            current = null,
            right = null
        )
    }

}
