/*
 * Adapts LateralSwitcher to racing stems. When a stem's parent has one of a fixed set of
 * classifications, parseStemData puts a title from resolveTitle into the second slot of the
 * superclass's parsed data. That title comes from the first active stem found two levels below the
 * stem's children. Touch is turned off on the title container and scoreboard, and no neighbour
 * stems are offered.
 */
package com.calbeza.lateralswitcher

import com.calbeza.gen6.data.HashedValue
import android.content.Context
import com.calbeza.cardstack.SwipeTopics
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.util.ModuleName

class RacingLateralSwitcher(context: Context) : LateralSwitcher(context) {

    /**
     * Returns an empty string when the race flag is "1". Otherwise it returns the title, or else
     * the fallback, or else an empty string, with ContextualView text prepended for the three
     * listed message-code prefixes.
     */
    private fun resolveTitle(stem: Stem): String {
        val raceFlag = stem.data.get(HashedValue.raceFlag()) == "1"
        val prefix = if (!raceFlag) {
            val messageCode = HashedValue.buildMessage(stem.data) ?: ""
            val contextPrefix = if (messageCode.startsWith("C102") || messageCode.startsWith("C103") || messageCode.startsWith("C104")) {
                ContextualView(context).let {
                    it.onChanged("race", ModuleName.RacingSwitcher)
                    it.text ?: ""
                }
            } else ""
            val title = stem.data.get(HashedValue.title)
            contextPrefix + (title ?: HashedValue.buildFallback(stem.data) ?: "")
        } else ""
        return prefix
    }

    override fun parseStemData(stem: Stem): Array<String?> {
        val array = super.parseStemData(stem)
        val majorClassifications = arrayOf("2", "4", "73", "85", "88")
        val majorClassification = stem.parent?.data?.let { HashedValue.b(it) } ?: ""
        // A stem with no parent data gets an empty classification, so it returns the superclass
        // result unchanged.
        if (!majorClassifications.contains(majorClassification)) return array
        // First active stem two levels below the stem's children, else the stem itself
        var eventStem: Stem = stem
        outerLoop@ for (child in stem.visibleChildren) {
            for (child2 in child.visibleChildren) {
                val subChannelActiveEvents = child2.visibleChildren.filter { it.data.get(HashedValue.active()) == "1" }
                if (subChannelActiveEvents.isNotEmpty()) {
                    eventStem = subChannelActiveEvents.first()
                    break@outerLoop
                }
            }
        }
        if (array.size >= 2) {
            array[1] = resolveTitle(eventStem)
        } else {
            // With an empty array the appended title lands at index 0, not index 1.
            val extended = array.plus(resolveTitle(eventStem))
            ErrorReporter.trace("We do not have Data[1]", stem.encode())
            return extended
        }
        return array
    }

    override fun createChildren() {
        // The superclass must create the children first, since the next lines change properties on
        // them.
        super.createChildren()
        cardTitleCont.userInteractionEnabled = false
        scoreBoard?.userInteractionEnabled = false
    }

    override fun getNeighbourStems(): SwipeTopics {
        return SwipeTopics(null, null, null)
    }
}
