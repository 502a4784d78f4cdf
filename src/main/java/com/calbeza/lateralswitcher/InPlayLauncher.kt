package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.cardstack.SwipeTopics
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter

class InPlayLauncher (context: Context) : LateralSwitcher5(context) {

    private var fixtureStems: Array<Stem>? = null

    override var inplayMenu: LateralSwitcher2 = CompetitionLateralSwitcher(context)

    public override var menu: SwitcherPanel
        get() {
            return inplayMenu
        }
        set(value) {
            // Only a CompetitionLateralSwitcher is accepted; anything else is reported and the
            // current menu is kept.
            inplayMenu = value as? CompetitionLateralSwitcher ?: run {
                ErrorReporter.trace("A new InPlayLauncherMenu menu was not returned")
                return
            }
        }


    override fun getParentStem(activeItemStem: Stem?, activeItemTopic: String): Stem? {
		//If were not over the top level of in play
		if (activeItemTopic != "OVInPlay_" + DataRegistry.userSettings.languageId + "_" + DataRegistry.userSettings.zoneId) {
			// Below the in-play overview the parent stem is one level up; at the overview the
			// active stem is itself the parent.
			return activeItemStem?.parent
		}
		return activeItemStem
	}

    public override fun recreateMenu() {
		menu = CompetitionLateralSwitcher(context)
    }

    public override fun showTopic(activeItemTopic: String): Boolean {
		// Go to the overview topic if its an HP topic
		return super.showTopic(if (activeItemTopic.startsWith("HP")) activeItemTopic.replaceFirst("HP", "OV") else activeItemTopic)
    }

    /**
	 * Get the stem data for fixtures found in our details stem
	 */
    private fun getFixtureStem(): Array<Stem>? {
        //If we dont have a details stem we have nothing to do
        val detailsStem = stem?.parent ?: return null
		//If we havent populated our fixture stem
		if (fixtureStems == null) {
			// Built once and cached; later calls return the same array even if the details stem's
			// children change.
			val fixtureArray = ArrayList<Stem>()

			//Loop across the detailsStem children
			for (batchStem in detailsStem.visibleChildren) {
				// Flattens two levels: each batch's visible children are the candidates.
				fixtureArray += batchStem.visibleChildren
			}

			//Filter to just fixtures
			var flaggedFixtures = ArrayList<Stem>()
			for (fixture in fixtureArray) {
				// Only a fixture flag of exactly "1" counts.
				if (fixture.data.getString(HashedValue.fixtureFlagKey) == "1") {
					flaggedFixtures.add(fixture)
				}
			}

			//Clip the number of fixtureStems we deal with to 12
			if (flaggedFixtures.size > MAX_FIXTURES) {
				// Keeps the first 12 in their original order.
				flaggedFixtures = ArrayList(flaggedFixtures.subList(0, MAX_FIXTURES))
			}

			fixtureStems = flaggedFixtures.toTypedArray()
		}

		return fixtureStems
	}

    /**
		* Get the neighbour stems from the details stem
		*/
	override fun getNeighbourStems(): SwipeTopics {
			val fixtureStems = getFixtureStem() ?: return SwipeTopics(null,null,null)

			val max = fixtureStems.size
			var i = 0
			while (i < max) {
				val stemTopic = getStemTopic(fixtureStems[i])
				//If its the stem for the active item
				if (stemTopic == activeItemInstance?.id) {
					//Get the stems for next and older stems
					val newer = if (i - 1 >= 0) getStemTopic(fixtureStems[i - 1]) else null
					val current = getStemTopic(fixtureStems[i])
					val older = if (i + 1 < max) getStemTopic(fixtureStems[i + 1]) else null
					return SwipeTopics(newer, current, older)
				}
				i += 1
			}
			// No details stem or no matching fixture gives all-null topics.
			return SwipeTopics(null,null,null)
		}

    /**
		* Navigate to a given child of this launcher. In this case its the fixture betting topic
		*/
    override fun navigateToChild(pd: String) {
		// Returns without action when there are no fixtures; the first fixture whose topic matches
		// pd is shown.
		for (fixture in getFixtureStem() ?: return) {
			if (getStemTopic(fixture) == pd) {
				showTopic(fixture.data.getString(HashedValue.topicKey) ?: "")
				return
			}
		}
	}

    companion object {
        private const val MAX_FIXTURES = 12
    }
}
