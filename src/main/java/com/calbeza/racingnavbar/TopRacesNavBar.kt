/*
 * Shows a heading above a horizontally scrolling row of race labels, one per stem entry, and
 * tracks which label is highlighted as pages change or the user taps. The StemRenderer builds the
 * TopRace children and makes this bar their listener, so taps come back through onItemAdded and
 * onItemRemoved. Page changes arrive through setPageDescription, which either moves the highlight
 * at once or parks the match in pendingItem for onHide to apply. setScrollOffset then slides the
 * scroller and animates the previous and focused labels' colours and underline during the swipe.
 */
package com.calbeza.racingnavbar

import com.calbeza.gen6.ui.x
import com.calbeza.gen6.ui.y
import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.displayNameOf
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

class TopRacesNavBar(context: Context) : RacingNavBar(context), NavBarItemListener {

    /**
     * Lazily built label styles: the 12pt heading style, and the 13pt default and active styles
     * that differ only in colour.
     */
    companion object TextStyles {
        val headingStyle by lazy {
            TextStyle(
                    typeface = Typeface.DEFAULT,
                    fontSize = 12f,
                    color = ThemeColors.taupe,
                    alignment = Gravity.Left
            )
        }

        val defaultStyle by lazy  {
            TextStyle(
                    typeface = Typeface.DEFAULT,
                    fontSize = 13f,
                    color = ThemeColors.slate,
                    alignment = Gravity.Left
            )
        }

        val activeStyle by lazy  {
            TextStyle(
                    typeface = Typeface.DEFAULT,
                    fontSize = 13f,
                    color = ThemeColors.ivory,
                    alignment = Gravity.Left
            )
        }
    }

    override var delegate: RacingNavBarDelegate? = null

    /**
     * Moves this bar's delegate registration from the old stem to the new one, so it stays
     * registered with the current stem and not the replaced one.
     */
    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    /**
     * Takes the first entry of items as the new focus, styles it active and resets the old focus
     * and the previous item to the default style.
     */
    override fun onShow() {
        if (items.isEmpty()) return
        focusedItem?.onShow()
        focusedItem =  items.first()
        items.removeAt(0)
        (focusedItem as TopRace).active = true
        (focusedItem as TopRace).onDetachStem()
        (focusedItem as TopRace).updateUnderline()
        previousItem?.onShow()
    }

    /**
     * Clears the swipe flag, then applies a match that setPageDescription deferred: the current
     * focus is reset and becomes previousItem, and the pending item is styled active.
     */
    override fun onHide() {
        scrolling = false
        val item = pendingItem ?: return
        focusedItem?.onShow()
        focusedItem?.active = false
        previousItem = focusedItem
        focusedItem = item
        focusedItem?.active = true
        focusedItem?.onDetachStem()
        pendingItem = null
    }

    /**
     * Set when setPageDescription moves focus during a swipe; setScrollOffset only animates the
     * labels while it is true.
     */
    private var scrolling = false

    /**
     * Looks for the TopRace whose pageData equals pd and picks one of three ways to move the
     * highlight to it.
     */
    override fun setPageDescription(pd: String, isBottomPanel: Boolean) {
        topRacesRenderer.children.forEach {
            if (it !is TopRace) return

            if (it.pageData == pd) {
                val foc = focusedItem
                when {

                    // Bottom panel: reset both tracked items now, style the match active, and
                    // defer scrolling it into view and focusing it.
                    isBottomPanel -> {
                        foc?.onShow()
                        previousItem?.onShow()
                        DataRegistry.validator.invokeLater {
                            onItemRemoved(it)
                        }
                        it.onDetachStem()
                    }

                    // Focus is active: shift it to previousItem and start the swipe animation
                    // driven by setScrollOffset.
                    foc != null && foc.active == true -> {
                        previousItem?.onShow()
                        previousItem = focusedItem
                        focusedItem = it
                        scrolling = true
                        it.updateUnderline()
                        DataRegistry.validator.invokeLater {
                            previousItem?.onDetachStem()
                        }
                    }

                    else -> {
                        // No active focus yet, so onHide applies this match later.
                        pendingItem = it
                    }
                }
            }
        }
    }

    /**
     * The flag tells the delegate whether the tapped item lies left of the current focus; with no
     * focus the focus x counts as 0, so the flag is true only for a negative item x.
     */
    override fun onItemAdded(item: NavBarItem) {
        delegate?.onItemSelected(item, (focusedItem?.x ?: 0f) > item.x)
        // The old focus is pushed onto items, where onShow later takes the first entry back.
        focusedItem?.let(items::add)
        focusedItem?.onShow()
        focusedItem = item
        previousItem?.onShow()
    }

    override fun onItemRemoved(item: NavBarItem) {
        // Keeps the item on screen. If its right edge passes the bar, scroll until that edge
        // shows. If it starts left of the current offset, align its left edge.
        if (item.x + item.width > width) {
            scroller.contentOffset.x = item.x + item.width - width
        } else if (item.x < scroller.contentOffset.x) {
            scroller.contentOffset.x = item.x
        }
        // Example: x = 300, width 80, bar width 320 gives offset 60; the item then becomes the
        // focus.
        focusedItem = item
    }

    private val heading by lazy { StemTextView(context) }

    private val scroller by lazy { ValidatedScrollView(context) }

    private val scrollableContent by lazy { LayoutContainer(context) }

    /**
     * Earlier focused items, appended by onItemAdded and taken from the front by onShow.
     */
    private var items = ArrayList<NavBarItem>()

    private var previousItem: NavBarItem? = null
    private var focusedItem: NavBarItem? = null
    private var pendingItem: NavBarItem? = null

    /**
     * Scroller offset when the last swipe ended at ±1; each new swipe scrolls relative to it.
     */
    private var scrollStartOffset = 0f

    /**
     * scrollOffset runs from -1 to 1. A positive swipe scrolls right when the focus overflows the
     * bar, stopping once the scroller reaches its maximum offset.
     */
    override fun setScrollOffset(scrollOffset: Float) {
        val focused = focusedItem ?: return
        if (focused.x + focused.width > width
                && scrollOffset > 0) {
            if(scroller.contentOffset.x < (scrollableContent.width - width)) {
                // Example: focus x = 300, width 80, spacing 10, bar width 320, start 0; the
                // distance is 70, so scrollOffset 0.5 gives 35.
                scroller.contentOffset.x = scrollStartOffset + ((focused.x + focused.width + itemSpacing - width) * scrollOffset)
            }
        } else if(focused.x < scroller.contentOffset.x) {
            // The focus starts left of the visible area: scroll back by its width plus spacing,
            // scaled by the swipe size.
            scroller.contentOffset.x = scrollStartOffset - ((focused.width + itemSpacing) * Math.abs(scrollOffset))
        }

        // Exactly ±1 ends a swipe, so the reached offset becomes the base for the next one.
        if(Math.abs(scrollOffset) == 1.0f) {
            scrollStartOffset = scroller.contentOffset.x
        }

        // Fades and moves the previous label's underline and recolours the focused one, only
        // during a swipe that setPageDescription started.
        if(scrollOffset != 0.0f && scrolling) {
            previousItem?.applyTransition(scrollOffset, focusedItem?.width ?: 0f, itemSpacing)
            focusedItem?.setSlideOffset(scrollOffset)
        }
    }

    /**
     * Stacks a 16pt heading over a scroller that holds the renderer row. The scroller takes its
     * height from the bar, so height = 62 must be set first.
     */
    override fun createChildren()  {
        layout = verticalLayout(horizontalMargin = 7f)
        percentWidth = WidthFraction.Full.value
        markTransparent()
        height = 62f
        heading.stem = stem
        heading.textFormat = headingStyle
        heading.paddingLeft = 10f
        heading.percentWidth = WidthFraction.Full.value
        heading.height = 16f
        appendChild(heading)
        scrollableContent.layout = horizontalLayout(horizontalMargin = 9f)
        scrollableContent.percentWidth = WidthFraction.Full.value
        scroller.height = height
        scroller.percentWidth = WidthFraction.Full.value
        scroller.isHorizontalScrollBarEnabled = false
        scroller.appendChild(scrollableContent)
        appendChild(scroller)
        topRacesRenderer.layout = horizontalLayout(spacing = 10f)
        topRacesRenderer.childType = TopRace::class
        topRacesRenderer.percentWidth = WidthFraction.Full.value
        topRacesRenderer.height = 39f
        topRacesRenderer.stem = stem
        topRacesRenderer.clipsToBounds = false
        // Each generated TopRace reports taps and selection back to this bar.
        topRacesRenderer.decorate = {
            it.delegate = this@TopRacesNavBar
        }
        scrollableContent.appendChild(topRacesRenderer)
    }

    /**
     * One race label, 39pt tall, with an underline that shows it is active. clipsToBounds is false
     * so the underline can slide outside it during swipes.
     */
    class TopRace(context: Context) : ValidatedLayout(context), StemAware, NavBarItem {
        override var active = false
        override var stem: Stem? = null
        var delegate: NavBarItemListener? = null
        override var pageData = ""

        private val raceName by lazy { LabelView(context) }

        private val underline by lazy { Underline(context) }

        override fun createChildren() {
            height = 39f
            clipsToBounds = false
            raceName.paddingLeft = 10f
            raceName.height = 20f
            raceName.percentWidth = WidthFraction.Full.value
            raceName.autoSizeToTextWidth = true
            raceName.text = stem?.data?.let { DataRegistry.displayNameOf(it) } ?: ""
            raceName.textFormat = defaultStyle
            appendChild(raceName)
            // If this race's page is already selected, it styles itself active and defers asking
            // the listener to scroll it into view; otherwise it starts in the default style.
            stem?.data?.let { HashedValue.readPageData(it) }?.let {
                pageData = it
                if (RacingNavBar2.selectedPageData == pageData) {
                    onDetachStem()
                    DataRegistry.validator.invokeLater {
                        delegate?.onItemRemoved(this)
                    }
                } else onShow()
            }
            // Width is the text width plus 12, covering the 10pt left padding.
            width = raceName.formatter.width.toFloat() + 12f
            updateUnderline()
            appendChild(underline)
            // A tap notifies the listener, highlights this label, then scrolls it into view and
            // makes it the focus.
            tapHandler = {
                delegate?.onItemAdded(this)
                onDetachStem()
                delegate?.onItemRemoved(this)
            }
        }

        /**
         * Blends steel and slate by 1 - |slideOffset|; the label counts as active once
         * |slideOffset| passes 0.6, e.g. 0.5 leaves it inactive.
         */
        override fun setSlideOffset(slideOffset: Float) {
            val absOff = 1 - Math.abs(slideOffset)
            raceName.textFormat = TextStyle(
                    typeface = Typeface.DEFAULT,
                    fontSize = 13f,
                    color = ArgbColor.interpolate(ThemeColors.steel, ThemeColors.slate, absOff),
                    alignment = Gravity.Left
            )
            active = Math.abs(slideOffset) > 0.6
        }

        /**
         * Recolours this label, now the previous one, and stretches and moves its underline toward
         * the neighbour.
         */
        override fun applyTransition(offset: Float, previousItemWidth: Float, previousItemPadding: Float) {
            raceName.textFormat = TextStyle(
                    typeface = Typeface.DEFAULT,
                    fontSize = 13f,
                    color = ArgbColor.interpolate(ThemeColors.ivory, ThemeColors.slate, 1 - Math.abs(offset)),
                    alignment = Gravity.Left
            )
            val minWidth = width - previousItemPadding
            val maxWidth = previousItemWidth - minWidth - previousItemPadding
            // Example: width 80, padding 10, previous width 100 gives min 70 and max 20, so
            // |offset| 0.5 yields 80 and 1 yields 90.
            underline.width = minWidth + (maxWidth * Math.abs(offset))
            // Positive offsets move by this label's width plus padding, negative ones by the
            // previous width plus padding: 0.5 gives x = 55 here, -0.5 gives -45.
            underline.x = 10 + (if (offset > 0) width + previousItemPadding else previousItemWidth + previousItemPadding) * offset
        }

        /**
         * Matches the text width and left padding and sits 6pt above the bottom, so y is 33 at
         * height 39.
         */
        fun updateUnderline() {
            underline.width = raceName.formatter.width.toFloat()
            underline.y = height - 6
            underline.x = 10f
        }

        /**
         * Active look: ivory text and a visible underline reset to its resting x.
         */
        override fun onDetachStem() {
            raceName.textFormat = activeStyle
            underline.visible = true
            underline.x = 10f
            active = true
        }

        /**
         * Default look: slate text, underline hidden, not active.
         */
        override fun onShow() {
            raceName.textFormat = defaultStyle
            underline.visible = false
            active = false
        }
    }

    /**
     * 2pt bar filled with steel; the owning TopRace sets its width and position.
     */
    class Underline(context: Context) : ValidatedLayout(context) {
        override fun createChildren() {
            height = 2f
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(rect, ThemeColors.steel)
        }
    }

    private val topRacesRenderer by lazy { StemRenderer<TopRace>(context) }

    /**
     * Matches the renderer's 10pt spacing and is used in the scroll distance and the underline
     * transition.
     */
    private var itemSpacing = 10f
}
