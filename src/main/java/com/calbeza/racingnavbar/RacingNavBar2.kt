package com.calbeza.racingnavbar

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.sportsbook.App
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

class RacingNavBar2(context: Context) : LayoutContainer(context), StemAware, RacingNavBarDelegate {

    var delegate: NavBarDelegate? = null
    override var stem: Stem? = null
    private var selectedStem: Stem? = null
    private var currentNavBarItem: RacingNavBar? = null
    override var height: Float
        // Never reports less than the default bar height
        get() = if (super.height < defaultHeight) defaultHeight else super.height
        set(value) {
            super.height = value
        }

    override fun onStemRefresh() {
        App.removeObserver(this)
        super.onStemRefresh()
    }

    override fun createChildren() {
        // baseY lives in the companion, so every instance shares this inset-derived value.
        App.addObserver(this) {
            baseY = it.topInset - 4f
        }

        percentWidth = WidthFraction.Full.value
        y = baseY
        alpha = 0f
    }

    fun selectStem(stem: Stem, pd: String) {
        this.stem = stem
        selectedPageData = pd
        val targetStem = findStemForRace(stem, pd)
        selectedStem = targetStem
        targetStem?.let { stemItem ->

            stemItem.parent?.let { refactoredNavBar ->
                val itemId = refactoredNavBar.data.getString(HashedValue.SY)
                // The item class comes from the SY code of the matched stem's parent and is built
                // through its primary constructor with a Context.
                val item = itemFactories[itemId]?.primaryConstructor?.call(context)

                if (item != null) {

                    // Set it as the current active item
                    currentNavBarItem = item

                    // Reset first so repeated selections don't add up. The getter floors at 72, so
                    // TopRacesNavBar ends at 78 and RacesNavBar2 at 88.
                    height = defaultHeight

                    if (item is TopRacesNavBar) {
                        height += 6f
                    } else if (item is RacesNavBar2) {
                        height += 16f
                    }

                    // Pass this container as the item's delegate
                    item.delegate = this

                    // Bind data
                    item.stem = refactoredNavBar

                    // Show it
                    item.percentWidth = WidthFraction.Full.value
                    appendChild(item)
                } else {
                    // No item could be created for this SY code
                    ErrorReporter.trace("Market not found for SY Code: ${stem.data.getString(HashedValue.SY)}")
                }
            }
        }
    }

    fun resetCurrentItem() {
        currentNavBarItem?.onShow()
    }


    // Maps SY codes to the class of the nav bar item to create

    private val itemFactories: Map<String, KClass<out RacingNavBar>> = mapOf(
        "rg" to TopRacesNavBar::class,
        "rh" to RacesNavBar2::class,
        "ri" to RacesNavBar::class,
        "rq" to RacesNavBar::class,
        "rr" to RacesNavBar::class,
        "rdu" to RacesNavBar::class
    )

    fun updateSelection(pd: String, isRefreshing: Boolean) {

        // Nothing to do if this page is already selected
        if (selectedPageData == pd) return

        // We need the parent stem structure to determine which factory we need
        val parentStem = stem ?: return


        val targetNavBarStem = findStemForRace(parentStem, pd)
        val targetId = targetNavBarStem?.parent?.data?.getString(HashedValue.SY)
        val currentId = selectedStem?.parent?.data?.getString(HashedValue.SY)


        // Two null ids also count as equal, which keeps the current item.
        if (targetId == currentId) {
            // Same item type: update the current item instead of recreating it
            currentNavBarItem?.apply {
                setPageDescription(pd, isRefreshing)
            }
        } else {
            // Remove the old one
            currentNavBarItem?.detach()

            // Create the new one
            selectStem(parentStem, pd)
        }

        // Update our global tracker
        selectedPageData = pd
    }

    /**
     * The delegate gets the SY code of the item's stem, not item.pageData. selectedPageData
     * changes even when no code is found.
     */
    override fun onItemSelected(item: NavBarItem, animate: Boolean) {
        if (item.pageData != selectedPageData) {
            val previousPageData = selectedPageData
            selectedPageData = item.pageData

            // Check if the item is still valid and has its stem set
            item.stem?.data?.getString(HashedValue.SY)?.let { syCode ->
                delegate?.onItemSelected(syCode, animate, previousPageData)
            }
        }
    }

    fun setProgress(progress: Float, isRefreshing: Boolean) {
        currentNavBarItem?.setScrollOffset(progress)

        // onHide fires only at exactly zero progress and never while refreshing.
        if (progress == 0f && !isRefreshing) {
            currentNavBarItem?.onHide()
        }
    }

    /**
     * At offset 0, y stays at baseY. At offset 1, y becomes 8 - height, e.g. -64 when height is
     * 72.
     */
    fun applyFade(offset: Float) {
        // 1. Alpha: goes from 1 down to 0
        val visibleFraction = 1f - offset
        alpha = visibleFraction

        // 2. Y Position: Slide the bar up
        val h = height + baseY - 8 * offset
        this.y = baseY - (h - visibleFraction * h)
    }

    /**
     * At offset 0, y is -height, fully above. At offset 1, y is baseY.
     */
    fun applyTransition(offset: Float) {

        // 1. Alpha: Goes from 0 to 1 (Invisible to Visible)
        alpha = offset

        // 2. Vertical Position: slides down to baseY as offset approaches 1
        val h = height + baseY
        y = baseY - (h - offset * h)
    }

    companion object {
        const val defaultHeight = 72f
        /**
         * This is shared by all instances and read by updateSelection and onItemSelected.
         */
        var selectedPageData: String = ""
        var baseY: Float = 0f

        /** Makes [pageData] the selected page of every bar, as when the card steps back to it. */
        fun navigateTo(pageData: String) {
            selectedPageData = pageData
        }

        /**
         * Races match on fields 4 to 6 of their '#'-split codes, so "a#b#c#d#e#f#g" gives "efg". Codes
         * with fewer than seven fields become empty and so match each other. When nothing matches, the
         * given stem comes back, so the result is never null.
         */
        fun findStemForRace(stem: Stem, selectedRace: String): Stem  {
            stem.visibleChildren.forEach { childStem ->
                childStem.visibleChildren.forEach { grandChildStem ->
                    grandChildStem.visibleChildren.forEach { granderChildStem ->
                        val selectedCode = selectedRace.split("#")
                            .let { if (it.size > 6) "${it[4]}${it[5]}${it[6]}" else "" }
                        // Children without a code are skipped
                        val stemCodeToMatch = (granderChildStem.data.getString(HashedValue.SY) ?: return@forEach).split("#")
                            .let { if (it.size > 6) "${it[4]}${it[5]}${it[6]}" else "" }

                        if (selectedCode == stemCodeToMatch) {
                            return granderChildStem
                        }
                    }
                }
            }
            return stem
        }
    }
}
