/*
 * Shows a heading above a horizontally scrolling strip of race entries, where one entry at a time
 * is highlighted with bright text and an underline. StemRenderer builds a RaceItem for each entry
 * from the stem, and decorate points each item's delegate back at the bar, so taps come back as
 * onItemAdded followed by a deferred onItemRemoved. The bar keeps activeRace, previousRace and
 * pendingRace plus a history stack. setPageDescription chooses which item to highlight,
 * setScrollOffset drives scrolling and the cross-fade while a transition runs, onHide commits a
 * pending item, and onShow steps back through the history.
 */
package com.calbeza.racingnavbar

import com.calbeza.gen6.ui.x
import com.calbeza.gen6.ui.y
import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.StemRenderer
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ValidatedScrollView
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.verticalLayout
import kotlin.math.abs

class RacesNavBar2(context: Context): RacingNavBar(context), NavBarItemListener {

    /**
     * Receives onItemSelected from onItemAdded, together with the direction of the move.
     */
    override var delegate: RacingNavBarDelegate? = null
    private val heading by lazy { StemTextView(context) }
    private val scroller by lazy { ValidatedScrollView(context) }
    private val scrollableContent by lazy { LayoutContainer(context) }
    private val racesRenderer by lazy { StemRenderer<RaceItem>(context) }
    /**
     * Moves the delegate registration from the old stem to the new one, so only the current stem
     * notifies this bar; createChildren hands the stem value it sees at that moment to the heading
     * and the renderer.
     */
    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }
    private var activeRace: NavBarItem? = null
    /**
     * Item being faded out while a transition runs; layoutItem is called on it from
     * setScrollOffset.
     */
    private var previousRace: NavBarItem? = null
    /**
     * Item kept by setPageDescription when no item is active; onHide activates it and then clears
     * it.
     */
    private var pendingRace: NavBarItem? = null
    /**
     * Set in setPageDescription and cleared in onHide; setScrollOffset animates items only while
     * it is true.
     */
    private var transitioning: Boolean = false
    /**
     * Scroll position at the last whole step (offset of exactly 1 or -1), used as the base that
     * setScrollOffset interpolates from.
     */
    private var dragStartOffset = 0f
    private var raceGap = 10f
    /**
     * History of earlier active items, pushed by onItemAdded and popped by onShow.
     */
    private var previousRaces = ArrayList<NavBarItem>()

    /**
     * Acts only on RaceItems whose pageData equals pd: when the same page is shown again it
     * re-highlights the item in place, when an item is active it starts a transition, and
     * otherwise it parks the item in pendingRace.
     */
    override fun setPageDescription(pd: String, isSameRacePage: Boolean) {
        racesRenderer.children
            .filterIsInstance<RaceItem>()
            .filter { it.pageData == pd }
            .forEach { item ->
                if (isSameRacePage) {
                    activeRace?.onShow()
                    previousRace?.onShow()
                    DataRegistry.validator.invokeLater {
                        onItemRemoved(item)
                    }
                    // Restyles right away, while scrolling the item into view waits for the
                    // validator's later pass.
                    item.onDetachStem()
                } else if (activeRace?.active == true) {
                    previousRace?.onShow()
                    // The old active item becomes previousRace, so setScrollOffset can slide its
                    // underline while the new item fades in.
                    previousRace = activeRace
                    activeRace = item
                    transitioning = true
                    DataRegistry.validator.invokeLater {
                        // Reads previousRace when the callback runs rather than now, so a later
                        // change before then is what gets restyled.
                        previousRace?.onDetachStem()
                    }
                } else {
                    pendingRace = item
                }
            }
    }

    override fun onItemAdded(item: NavBarItem) {
        // isRight is true when the new item lies left of the current one, for example active x 120
        // and tapped x 40; with no active item this compares against 0.
        val isRight = (activeRace?.x ?: 0f) > item.x
        delegate?.onItemSelected(item, isRight)
        // Saves the outgoing item before it is replaced, so onShow can restore it.
        activeRace?.let { previousRaces.add(it) }
        activeRace?.onShow()
        activeRace = item
        previousRace?.onShow()
    }

    override fun onItemRemoved(item: NavBarItem) {
        // An item past the right edge scrolls until its right edge shows, and one left of the
        // visible area is aligned to the left edge.
        if (item.x + item.width > width) {
            // Example: item x 300 and width 80 in a bar 320 wide gives an offset of 60.
            scroller.contentOffset.x = item.x + item.width - width
        } else if (item.x < scroller.contentOffset.x) {
            scroller.contentOffset.x = item.x
        }
        // The scrolled-to item becomes the active one.
        activeRace = item
    }

    override fun createChildren() {
        // Total height 83 holds the 18-high heading, 5 spacing and the scroller below it.
        layout = verticalLayout(spacing = 5f)
        percentWidth = WidthFraction.Full.value
        height = 83f

        heading.stem = stem
        heading.textFormat = headingStyle
        heading.paddingLeft = 10f
        heading.percentWidth = WidthFraction.Full.value
        heading.height = 18f
        appendChild(heading)

        scrollableContent.layout = horizontalLayout(fitWidth = true)

        scroller.percentWidth = WidthFraction.Full.value
        scroller.isHorizontalScrollBarEnabled = false
        // scroller contains scrollableContent, which contains racesRenderer, so changing
        // scroller.contentOffset.x moves every race item.
        scroller.appendChild(scrollableContent)
        appendChild(scroller)

        racesRenderer.layout = horizontalLayout(10f, 8f, fitWidth = true)
        racesRenderer.clipsToBounds = false
        racesRenderer.height = 56f
        racesRenderer.stem = stem
        racesRenderer.childType = RaceItem::class
        // Runs for each RaceItem the renderer creates, wiring its taps to this bar.
        racesRenderer.decorate = {
            it.delegate = this
        }
        scrollableContent.appendChild(racesRenderer)
    }

    override fun onLayoutRequested() {
        // The scroller takes the bar's full height before super lays out the children.
        scroller.height = height
        super.onLayoutRequested()
    }

    override fun onShow() {
        // With nothing in the history there is nothing to go back to.
        if (previousRaces.isEmpty()) return

        // The current item gets inactive styling, then the most recent history entry is popped and
        // highlighted.
        activeRace?.onShow()
        activeRace = previousRaces.last()
        previousRaces.removeLast()
        (activeRace as RaceItem).apply {
            active = true
            onDetachStem()
        }
        previousRace?.onShow()
    }

    override fun setScrollOffset(offset: Float) {
        // offset is a fraction of one step. Example: dragStartOffset 0, race x 300, width 80, gap
        // 10 and bar width 320 give a full distance of 70, so offset 0.5 scrolls to 35; on the
        // left side, offset -0.5 with width 80 gives dragStartOffset - 45.
        activeRace?.let { race ->
            if (race.x + race.width > width && offset > 0f) {
                // Stops pushing once the scroll reaches its maximum, which is content width minus
                // bar width.
                if (scroller.contentOffset.x < scrollableContent.width - width) {
                    scroller.contentOffset.x = dragStartOffset + (race.x + race.width + raceGap - width) * offset
                }
            } else if (race.x < scroller.contentOffset.x) {
                scroller.contentOffset.x = dragStartOffset - (abs(offset) * (race.width + raceGap))
            }
            // Only a whole step rebases dragStartOffset, so partial drags keep interpolating from
            // the same start.
            val shouldUpdate = abs(offset) == 1f
            if (shouldUpdate) {
                dragStartOffset = scroller.contentOffset.x
            }
            // During a transition the previous item's underline stretches and slides toward the
            // active item while the active item's text colours fade.
            if (offset != 0f && transitioning) {
                previousRace?.layoutItem(offset, race.width, raceGap)
                race.setSlideOffset(offset)
            }
        }
    }

    override fun onHide() {
        // Ends the transition even when nothing is pending.
        transitioning = false
        if (pendingRace == null) return
        activeRace?.onShow()
        activeRace?.active = false
        // The old item is marked inactive and kept as previousRace, then the pending item is
        // highlighted.
        previousRace = activeRace
        activeRace = pendingRace
        activeRace?.active = true
        activeRace?.onDetachStem()
        pendingRace = null
    }

    /**
     * An 11-high transparent view that draws a 2-high steel bar starting at y 9.
     */
    class Underline(context: Context): ValidatedLayout(context) {
        private val bounds = ScaledRectF()

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(this.bounds, ThemeColors.steel)
        }

        override fun createChildren() {
            height = 11f
            markTransparent()
        }

        override fun updateFrame() {
            // Recomputed on every frame update, so the bar follows width changes set by layoutItem
            // and onLayoutRequested.
            bounds.setBounds(0f, 9f, width, 2f)
            super.updateFrame()
        }
    }

    class RaceItem(context: Context): LayoutContainer(context),
        StemAware, NavBarItem {
        private val raceTime by lazy { LabelView(context) }
        private val raceName by lazy { LabelView(context) }
        private val underline by lazy { Underline(context) }
        /**
         * Read by setPageDescription; set by onDetachStem and by setSlideOffset.
         */
        override var active: Boolean = false
        /**
         * Empty until the first binding in onCreateChildren finds page data; setPageDescription
         * matches against it.
         */
        override var pageData: String = ""
        var delegate: NavBarItemListener? = null
        override var stem: Stem? = null
            set(value) {
                field?.removeDelegate(this)
                value?.addDelegate(this)
                field = value
            }
        /**
         * Makes the page-data binding in onCreateChildren run once, while the label texts refresh
         * on every call.
         */
        private var needsBind = true

        /**
         * Text colours mix ivory and slate by 1 - |offset|, in the opposite order from
         * setSlideOffset. Example with width 90, spacing 10, containerWidth 120 and offset 0.5:
         * the underline is (120-10-80)*0.5+80 = 95 wide at x (90+10)*0.5+10 = 60, and offset -0.5
         * puts it at (120+10)*-0.5+10 = -55.
         */
        override fun layoutItem(offset: Float, containerWidth: Float, spacing: Float) {
            val offsetFactor = 1f - abs(offset)
            val topTextColour = ArgbColor.interpolate(ThemeColors.ivory, ThemeColors.slate, offsetFactor)
            raceTime.textFormat = TextStyle(Typeface.DEFAULT, 13f, topTextColour, Gravity.Left)
            val bottomTextColour = ArgbColor.interpolate(ThemeColors.ivory, ThemeColors.slate, offsetFactor)
            raceName.textFormat = TextStyle(Typeface.DEFAULT, 10f, bottomTextColour, Gravity.Left)
            val baseWidth = width - spacing
            underline.width = (containerWidth - spacing - baseWidth) * abs(offset) + baseWidth
            val xOffset = if (offset > 0f) width + spacing else containerWidth + spacing
            underline.x = xOffset * offset + 10f
        }

        override fun onCreateChildren() {
            val timeString = stem
                ?.data
                ?.let {
                    HashedValue.buildMessage(
                        it
                    )
                }
            raceTime.text = timeString ?: ""
            val nameString = stem
                ?.data
                ?.getString(HashedValue.raceNameKey)
            raceName.text = nameString ?: ""
            if (needsBind) {
                stem
                    ?.data
                    ?.let {
                        val pd =
                            HashedValue.buildPageData(it)
                        if (pd != null) {
                            pageData = pd
                            // A match with the selected page highlights this item and defers
                            // asking the bar to scroll it into view; any other item gets inactive
                            // styling.
                            if (RacingNavBar2.selectedPageData == pageData) {
                                onDetachStem()
                                DataRegistry.validator.invokeLater {
                                    delegate?.onItemRemoved(this)
                                }
                            } else {
                                onShow()
                            }
                        }
                    }
                // Cleared even when the stem or its data is null, so binding is not tried again.
                needsBind = false
            }
        }

        override fun setSlideOffset(value: Float) {
            val offsetFactor = 1f - abs(value)
            val topTextColour = ArgbColor.interpolate(ThemeColors.slate, ThemeColors.ivory, offsetFactor)
            raceTime.textFormat = TextStyle(Typeface.DEFAULT, 13f, topTextColour, Gravity.Left)
            val bottomTextColour = ArgbColor.interpolate(ThemeColors.slate, ThemeColors.ivory, offsetFactor)
            raceName.textFormat = TextStyle(Typeface.DEFAULT, 10f, bottomTextColour, Gravity.Left)
            // The item counts as active once the slide passes 0.6 in either direction.
            this.active = abs(value) > 0.6
        }

        override fun onLayoutRequested() {
            super.onLayoutRequested()
            underline.x = 10f
            // Width is the name label's text width plus 12, and the underline spans the name text
            // starting at x 10, matching the 10 horizontal margin.
            val textWidth = raceName.formatter.width.toFloat()
            width = 12f + textWidth
            underline.width = textWidth
        }

        /**
         * Highlight styling: the time label gets activeRaceNameStyle, the name label gets
         * inactiveRaceTimeStyle and the underline shows.
         */
        override fun onDetachStem() {
            raceTime.textFormat = activeRaceNameStyle
            raceName.textFormat = inactiveRaceTimeStyle
            underline.visible = true
            underline.x = 10f
            active = true
        }

        /**
         * Inactive styling; it does not change the active flag.
         */
        override fun onShow() {
            raceTime.textFormat = activeRaceTimeStyle
            raceName.textFormat = inactiveRaceNameStyle
            underline.visible = false
        }

        override fun createChildren() {
            layout = verticalLayout(horizontalMargin = 10f)
            height = 56f
            clipsToBounds = false
            raceTime.height = 20f
            raceTime.autoSizeToTextWidth = true
            appendChild(raceTime)
            raceName.height = 15f
            raceName.autoSizeToTextWidth = true
            appendChild(raceName)
            appendChild(underline)
            tapHandler = setTapHandler@{
                // Notifies the bar first so it records the outgoing item before this one is
                // highlighted; the scroll into view is deferred to the validator's later pass.
                delegate?.onItemAdded(this)
                onDetachStem()
                DataRegistry.validator.invokeLater {
                    delegate?.onItemRemoved(this)
                }
            }
        }
    }

    /**
     * Shared text styles, created on first use and reused by every bar and item.
     */
    companion object {
        val headingStyle by lazy {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 12f,
                color = ThemeColors.taupe,
                alignment = Gravity.Left
            )
        }

        val inactiveRaceNameStyle by lazy {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 10f,
                color = ThemeColors.oatmeal,
                alignment = Gravity.Left
            )
        }

        val inactiveRaceTimeStyle by lazy {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 10f,
                color = ThemeColors.snow,
                alignment = Gravity.Left
            )
        }

        val activeRaceTimeStyle by lazy {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 13f,
                color = ThemeColors.slate,
                alignment = Gravity.Left
            )
        }

        val activeRaceNameStyle by lazy {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 13f,
                color = ThemeColors.ivory,
                alignment = Gravity.Left
            )
        }
    }
}
