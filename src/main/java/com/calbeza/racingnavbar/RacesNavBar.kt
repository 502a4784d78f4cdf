/*
 * Shows a horizontal, scrollable bar of text items built from the children of a Stem by a
 * StemRenderer of Race views, and tracks which item is highlighted. A tap on a Race calls
 * onItemAdded, which reports the selection to the delegate and pushes the old active item onto
 * pendingRaces; onShow pops that stack to restore earlier items. setPageDescription either
 * switches items at once or queues a pending item, which onHide applies later. During a
 * transition, setScrollOffset scrolls toward the active item and restyles both the outgoing and
 * incoming items by the slide fraction.
 */
package com.calbeza.racingnavbar

import com.calbeza.gen6.ui.x
import com.calbeza.gen6.ui.y
import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemRenderer
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextFormat
import com.calbeza.gen6.ui.ValidatedScrollView
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.verticalLayout
import app.theme.ThemeColors

class RacesNavBar(context: Context) : RacingNavBar(context), NavBarItemListener {
    private val scroller: ValidatedScrollView by lazy(LazyThreadSafetyMode.NONE) { ValidatedScrollView(context) }
    private val scrollableContent: LayoutContainer by lazy(LazyThreadSafetyMode.NONE) { LayoutContainer(context) }

    private val racesRenderer: StemRenderer<Race> by lazy(LazyThreadSafetyMode.NONE) { StemRenderer<Race>(context) }

    override var delegate: RacingNavBarDelegate? = null
    /**
     * activeRace is the highlighted item; pendingRace waits for onHide; previousRace is the item
     * animating away; animating lets setScrollOffset restyle items while sliding.
     */
    private var activeRace: NavBarItem? = null
    private var pendingRace: NavBarItem? = null
    private var previousRace: NavBarItem? = null
    private var animating = false

    override var stem: Stem? = null
        set(value) {
            // Unregistering from the old stem first means only the current stem reports to this
            // bar; assigning the same stem removes and then re-adds it.
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    // Previously selected races, restored one by one by navigateBack()
    private var pendingRaces = arrayListOf<NavBarItem>()
    /**
     * gap is the spacing between races, and it is also added as extra margin when setScrollOffset
     * scrolls right.
     */
    private var gap = 12f


    override fun createChildren() {
        layout = verticalLayout(spacing = 5f)
        percentWidth = WidthFraction.Full.value

        height = 58f
        scrollableContent.layout = horizontalLayout(spacing = 5f, fitWidth = true)
        scroller.percentWidth = WidthFraction.Full.value
        scroller.isHorizontalScrollBarEnabled = false
        scroller.appendChild(scrollableContent)
        this.appendChild(scroller)

        // Runs after stem is set, so gap widens to 20 when the stem id is "cih" or the first
        // visible child's name is one character long.
        val stemId = stem?.data?.getString(HashedValue.idKey)
        if (stemId == "cih") {
            gap = 20f
        } else if (stemId != null && stem?.visibleChildren?.get(0)?.data?.getString(HashedValue.nameKey)?.length == 1) {
            gap = 20f
        }

        racesRenderer.layout = horizontalLayout(spacing = gap, fitWidth = true)
        racesRenderer.stem = this.stem
        racesRenderer.childType = Race::class
        racesRenderer.clipsToBounds = false
        // Each created Race gets this bar as its delegate, so taps reach onItemAdded.
        racesRenderer.decorate = { it.delegate = this }
        scrollableContent.appendChild(racesRenderer)
    }

    /**
     * Scans races for the one whose pageData equals pd; a non-Race child ends the whole scan,
     * because the bare return leaves the function.
     */
    override fun setPageDescription(pd: String, isMdp: Boolean) {
        racesRenderer.children.forEach {
            val item = it as? Race ?: return
            if (item.pageData == pd) {
                val active = activeRace
                // Both current items are unstyled, the match is styled as selected, and
                // onItemRemoved, deferred through the validator, scrolls it into view and makes it
                // active.
                if (isMdp) {
                    active?.onShow()
                    previousRace?.onShow()
                    DataRegistry.validator.invokeLater {
                        onItemRemoved(item)
                    }
                    item.onDetachStem()
                    return@forEach
                } else if (active != null && active.active) {
                    previousRace?.onShow()
                    previousRace = activeRace
                    activeRace = item
                    item.updateUnderline()
                    animating = true
                    DataRegistry.validator.invokeLater {
                        previousRace?.onDetachStem()
                    }
                    return@forEach
                }

                // With no active item, the match is queued and applied by onHide.
                pendingRace = item
                return@forEach
            }
        }
    }

    class Race(context: Context) : StemTextView(context), NavBarItem {
        override var active = false

        var delegate: NavBarItemListener? = null

        private var isCompact = false
        private var hasLabel = false

        override var pageData = ""
            get() = field
            set(value) {
                field = value
            }

        private val underline: Underline by lazy(LazyThreadSafetyMode.NONE) { Underline(context) }

        /**
         * Makes onCreateChildren read the page data and choose a style only once.
         */
        private var needsUpdate = true

        /**
         * Text colour blends from ivory toward slate as |offset| grows. Widths of exactly 35
         * (compact) are used as they are; other widths lose 12 of padding. For example, width 80,
         * sidebarWidth 60 and offset 0.5 give a current width of 68, a target of 48 and an
         * underline width of 58.
         */
        override fun layoutItem(sidebarXPosition: Float, sidebarWidth: Float, rightOffsetDelta: Float) {
            val xOffset = Math.abs(sidebarXPosition)

            textFormat = TextFormat(Typeface.DEFAULT, 13f, ArgbColor.interpolate(ThemeColors.ivory, ThemeColors.slate, (1 - xOffset)), Gravity.Left)
            val destinationWidth = if (sidebarWidth == 35f) sidebarWidth else sidebarWidth - 12
            val currentWidth = if (width == 35f) width else width - 12
            if (destinationWidth != currentWidth) {
                underline.width = currentWidth + ((destinationWidth - currentWidth) * xOffset)
            }

            // A positive offset scales the item's own width, a negative one scales sidebarWidth;
            // width 80, delta 12 and offset 0.5 give x = 92*0.5+10 = 56.
            underline.x = (if (sidebarXPosition > 0) width + rightOffsetDelta else sidebarWidth + rightOffsetDelta) * sidebarXPosition + 10f
        }

        override fun onCreateChildren() {
            if (needsUpdate) {
                stem?.data?.getString(HashedValue.PageData)?.let {
                    pageData = it
                    // the race of the currently selected page becomes the active one
                    if (RacingNavBar2.selectedPageData == pageData ) {
                        // The bar is told later through the validator, so it can scroll the item
                        // into view and make it active.
                        this.onDetachStem()
                        DataRegistry.validator.invokeLater {
                            delegate?.onItemRemoved(this)
                        }
                    } else {
                        this.onShow()
                    }
                }
                needsUpdate = false
            }
            super.onCreateChildren()
        }

        /**
         * Width is the text width plus 12. A parent id of "cih", or a one-character name, makes
         * the item compact. A compact item without a label is fixed at 35 wide and its text is
         * centred: a text width of 9 gives paddingLeft (35-9)/2+10 = 23.
         */
        override fun createChildren() {
            height = 53f
            paddingLeft = 10f

            clipsToBounds = false
            width = formatter.width.toFloat() + 12f
            stem?.parent?.data?.getString(HashedValue.idKey)?.let { parentName ->
                hasLabel = stem?.data?.getString(HashedValue.labelKey) != null
                isCompact = if (parentName != "cih") {
                    stem?.data?.getString(HashedValue.nameKey)?.length == 1
                } else {
                    true
                }
                if (isCompact && !hasLabel) {
                    width = 35f
                    underline.width = width
                    paddingLeft = (width - formatter.width.toFloat()) / 2 + 10
                }
            }
            appendChild(underline)
            super.createChildren()

            // The bar is notified first so it can push the old active item before this one is
            // styled as selected.
            tapHandler = {
                delegate?.onItemAdded(this)
                updateUnderline()
                this.onDetachStem()
            }
        }

        /**
         * The reverse of layoutItem's blend: the colour moves from slate to ivory, and the item
         * counts as active past 0.6 of the slide.
         */
        override fun setSlideOffset(xOffset: Float){
            textFormat = TextFormat(Typeface.DEFAULT, 13f, ArgbColor.interpolate(ThemeColors.slate, ThemeColors.ivory, (1 - Math.abs(xOffset))), Gravity.Left)
            active = Math.abs(xOffset) > 0.6f
        }

        override fun onDetachStem() {
            textFormat = RacesNavBar.selectedFormat
            underline.visible = true
            // 10 matches the default paddingLeft, so the underline starts under the text.
            underline.x = 10f
            active = true
        }

        override fun onShow() {
            textFormat = RacesNavBar.unselectedFormat
            underline.visible = false
            active = false
        }

        override fun onLayoutRequested() {
            updateUnderline()
            super.onLayoutRequested()
        }

        fun updateUnderline() {
            // With height 53 the underline sits at y 49; being 2 high, it ends 2 above the bottom.
            underline.width = if (isCompact && !hasLabel) 35f else formatter.width.toFloat()
            underline.y = height - 4
        }
    }

    /**
     * Ends the animation and, only if an item is queued, moves the old active item to previousRace
     * and selects the queued one.
     */
    override fun onHide() {
        animating = false
        val queuedRace = pendingRace ?: return
        activeRace?.onShow()
        activeRace?.active = false

        previousRace = activeRace
        activeRace = queuedRace
        activeRace?.active = true
        activeRace?.onDetachStem()

        pendingRace = null
    }

    override fun onItemRemoved(item: NavBarItem) {
        // The right edge is compared with the bar width, not with the scroll offset: x 300, width
        // 60 and bar width 320 scroll to 40.
        val rightEdge = item.x + item.width
        // If the item runs past the bar, scroll until its right edge shows; otherwise scroll left
        // only if its start is hidden.
        if (rightEdge > width) {
            scroller.contentOffset.x = rightEdge - width
        } else {
            val scrollCurrentX = scroller.contentOffset.x
            if (item.x < scrollCurrentX) {
                scroller.contentOffset.x = item.x
            }
        }
        activeRace = item
    }

    override fun onItemAdded(item: NavBarItem) {
        // The flag is true when the new item lies left of the current active item; the old item is
        // then stacked for onShow.
        delegate?.onItemSelected(item, (activeRace?.x ?: 0f) > item.x)
        activeRace?.let { pendingRaces.add(it) }
        activeRace?.onShow()
        activeRace = item
        previousRace?.onShow()
      }

    override fun onLayoutRequested() {
        scroller.height = height
        racesRenderer.height = height
        super.onLayoutRequested()
    }

    override fun onShow() {
        // An empty stack leaves the selection unchanged; otherwise the most recently stacked item
        // is popped, and the cast needs it to be a Race.
        if (pendingRaces.isEmpty()) {
            return
        }
        activeRace?.onShow()
        activeRace = pendingRaces.last()
        pendingRaces.removeLast()
        val race = activeRace as Race
        race.active = true
        race.onDetachStem()
        race.updateUnderline()
        previousRace?.onShow()
    }

    /**
     * Picks a target offset and moves toward it by |xOffset|. With offset 0, target x 300 and
     * width 60, gap 12, bar width 320 and content width 500, the maximum offset is 180 and the
     * target is 52, so an xOffset of 0.5 scrolls to 26.
     */
    override fun setScrollOffset(xOffset: Float) {
        val target = activeRace ?: return
        val scrollOffset = scroller.contentOffset.x
        val position = if (xOffset > 0 && target.x + target.width  > width) {
            val maxOffset: Float = scrollableContent.width - width
            if (scrollOffset < maxOffset)
                target.width + target.x + gap - width
            else
                scrollOffset
        } else if (target.x < scrollOffset) {
            target.x
        } else {
            scrollOffset
        }

        scroller.contentOffset.x = scrollOffset + (Math.abs(xOffset) * (position - scrollOffset))

        // Item restyling happens only while a setPageDescription switch is animating, and never at
        // a zero offset.
        if (xOffset != 0f) {
            if (animating) {
                previousRace?.layoutItem(xOffset, target.width, gap)
                target.setSlideOffset(xOffset)
            }
        }
    }

    companion object {
        /**
         * The lazies are unsynchronized, so they should only be read from one thread; onShow and
         * onDetachStem share these formats.
         */
        val unselectedFormat by lazy(LazyThreadSafetyMode.NONE) { TextFormat(Typeface.DEFAULT, 13f, ThemeColors.slate, Gravity.Left) }
        val selectedFormat by lazy(LazyThreadSafetyMode.NONE) { TextFormat(Typeface.DEFAULT, 13f, ThemeColors.ivory, Gravity.Left) }
    }

    /**
     * A 2-high bar filled with the steel colour, which Race places and sizes as its underline.
     */
    class Underline(context: Context) : ValidatedLayout(context) {
        override fun createChildren() {
            height = 2f
        }

        override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
            graphics.fillRect(rect, ThemeColors.steel)
        }
    }
}
