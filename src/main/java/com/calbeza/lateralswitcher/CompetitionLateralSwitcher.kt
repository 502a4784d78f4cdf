/*
 * Builds the lateral switcher's entries, using a per-competition layout when the stem's parent is
 * the competitions node. populateClassification chooses the path, and addFixtures walks each
 * competition's displayed fixtures. For each one it adds a title and either a nested switcher
 * built from MessageTypes or a plain menu item, with one header per competition. headerShown
 * resets for each competition, but count is not reset in this class, so its limit spans
 * competitions.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.WidthFraction
import kotlin.reflect.full.primaryConstructor

class CompetitionLateralSwitcher(context: Context) : LateralSwitcher2(context) {

    companion object {
        /**
         * Caps the fixtures taken from each competition and also the running count at which menu
         * items stop.
         */
        private const val MAX_VISIBLE = 12
    }

    private var headerShown = false

    override fun populateClassification(classStem: Stem) {
        val competitionsStem = stem?.parent ?: return
        val key = competitionsStem.key
        // Any parent other than the competitions node falls back to listing the stem's own items.
        if (key != HashedValue.competitionsKey()) {
            val classification = stem ?: return
            populateItems(classification)
            return
        }
        delegate?.onSelectionCleared2()
        for (competition in competitionsStem.visibleChildren) {
            addFixtures(competition)
        }
    }

    override fun addFixtures(competition: Stem) {
        // Only fixtures whose display value is exactly "1" count, so with 15 such fixtures only
        // the first 12 are kept.
        val visibleFixtures = competition.visibleChildren.filter { it.data.getString(HashedValue.displayKey()) == "1" }
        val fixturesToDisplay = if (visibleFixtures.size > MAX_VISIBLE) visibleFixtures.subList(0, MAX_VISIBLE) else visibleFixtures

        headerShown = false

        for (fixture in fixturesToDisplay) {
            titles.add(HashedValue.build(fixture.data) ?: "")

            val competitionNameKey = competition.data.getString(HashedValue.nameKey()) ?: ""
            val betscapeKey: String = HashedValue.k(competition.data) ?: ""
            // Competitions with a registered view type get their own switcher view
            if (betscapeKey.startsWith("OV") && MessageTypes.types[competitionNameKey] != null) {
                val messageType = MessageTypes.types[competitionNameKey]
                // A type with no usable primary constructor ends the whole method, so later
                // fixtures are not added.
                val lateralSwitcher = messageType?.primaryConstructor?.call(context) ?: return
                if (!headerShown) {
                    addCompetitionHeader(competition)
                    headerShown = true
                }
                lateralSwitcher.apply {
                    stem = fixture
                    delegate = this@CompetitionLateralSwitcher
                }
                appendChild(lateralSwitcher)
                count++
                if (lateralSwitcher.id != activeId) {
                    lateralSwitcher.setExpanded(true)
                }
            } else {
                // The scale factor is computed at most once, on the first plain item while it is
                // still 0f.
                if (scaleFactor == 0f) {
                    scaleFactor = getTextScaleFactor()
                }
                if (!headerShown) {
                    addCompetitionHeader(competition)
                    headerShown = true
                }
                // This checks the running count, so after 12 entries a later competition still
                // gets its header but no items.
                if (count >= MAX_VISIBLE) {
                    break
                }
                appendMenuItem(fixture)
                count++
            }
        }
    }

    class SeparatorView(context: Context) : LayoutContainer(context) {

        companion object {
            private val separatorColor = ArgbColor(0xFFFFFF, 0.3f)
        }

        var bounds: ScaledRectF = ScaledRectF()

        override fun createChildren() {
            markTransparent()
            percentWidth = WidthFraction.Full.value
            height = 20f
        }

        override fun updateFrame() {
            super.updateFrame()

            bounds.setBounds(0f, 15f, width, 1f)
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(bounds, separatorColor)
        }
    }
}
