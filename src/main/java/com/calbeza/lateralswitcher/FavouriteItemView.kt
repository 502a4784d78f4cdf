/*
 * Switcher button that names itself after a favourite fixture and reports taps to its delegate.
 * When labelChanged is set, onCreateChildren takes the label of the first favourite fixture that
 * is a visible child of the competition stem. Failing that, it uses the stem's secondary text or
 * attribute value. createChildren derives the item id from the stem and installs a tap handler
 * that toggles active state, animates the underline, and passes the competition or the stem to the
 * delegate.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.favouriteslib.FavouritesManager
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.TapEvent

class FavouriteItemView(context: Context) : SwitcherButton(context) {

    override fun onCreateChildren() {
        // The flag is cleared first, so the favourites lookup runs only once per label change.
        if (labelChanged) {
            labelChanged = false
            val fixtureNodes = FavouritesManager.getInstance().collectFixtureNodes()
            val competitionStem = stem ?: return
            for (fixture in fixtureNodes) {
                for (child in competitionStem.visibleChildren) {
                    // Only a favourite fixture listed under this competition gives the row its label.
                    if (!(fixture == child && fixture.key == HashedValue.fixtureKey && competitionStem.key == HashedValue.competitionKey)) continue
                    // The first such fixture sets the label and ends the pass.
                    text = fixture.data.getString(HashedValue.labelKey) ?: ""
                    return super.onCreateChildren()
                }
            }
            // Default case
            val label = competitionStem.data.getString(stemAttributeName) ?: return super.onCreateChildren()
            // Secondary text wins when present; without the attribute value the text stays
            // unchanged.
            val secondaryLabel = competitionStem.data.getString(HashedValue.secondaryTextKey) ?: label
            text = secondaryLabel
        }
        super.onCreateChildren()
    }

    override fun createChildren() {
        super.createChildren()
        var m = stem ?: return
        var eventKey = ""
        // The item id comes from the parent competition, a value in the stem's data, or the stem itself.
        when {
            (m.key == HashedValue.fixtureKey && m.parent?.key == HashedValue.competitionKey)
                -> m.parent?.let { id = buildEventKey(it) ?: eventKey }
            HashedValue.findValue(m.data) != null
                -> HashedValue.findValue(m.data)?.let { id = it }
            HashedValue.k(m.data)?.startsWith("OV") == true ->
                id = buildEventKey(m) ?: eventKey
        }

        val click: (TapEvent) -> Unit = click@{ _: TapEvent ->
            if (!active) {
                active = true
                applyLayout()
                handleSelection()
            } else {
                active = false
                refreshDisplay()
            }
            // m was captured when children were created, while tappedStem is read at tap time; the
            // delegate still receives m or its parent.
            val tappedStem = stem ?: return@click
            val isFixture = tappedStem.key == HashedValue.fixtureKey
            val parentIsCompetition = m.parent?.key == HashedValue.competitionKey
            when {
                (isFixture && parentIsCompetition) -> delegate?.onItemSelected(this, m.parent ?: return@click)
                else -> delegate?.onItemSelected(this, m)
            }

        }

        tapHandler = click
    }
}
