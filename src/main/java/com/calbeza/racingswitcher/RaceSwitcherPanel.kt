/*
 * Builds a header row for switching between races: an underlined heading above a horizontally
 * scrolling strip whose entries are `RaceItemView`s made by a `StemRenderer`. The panel and each
 * item take the current `stem` when `createChildren` runs, so it must be assigned before that.
 * Each item reads its time, name and href from the stem data. An item marks itself selected when
 * its href equals `RacingSwitcherPanel.currentPageData` or when it is tapped. It reports back
 * through `SwitcherListener2`, and the panel forwards taps to its own `delegate`.
 */
package com.calbeza.racingswitcher

import com.calbeza.gen6.ui.x
import com.calbeza.gen6.ui.y
import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScrollContainer
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.StemRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.verticalLayout
import app.theme.ThemeColors

class RaceSwitcherPanel(context: Context) : LayoutContainer(context), SwitcherHost, SwitcherListener2 {

    /**
     * The setter removes this panel from the old stem's delegates before adding it to the new one,
     * so only the current stem calls back into it.
     */
    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    private val heading by lazy { UnderlinedLabel(context) }
    private val scroller by lazy { ScrollContainer(context) }
    private val scrollableContent by lazy { LayoutContainer(context) }

    /**
     * Receives taps forwarded by `onItemTapped`. Items never call this listener directly.
     */
    override var delegate: SwitcherListener? = null

    override fun createChildren() {
        layout = verticalLayout()
        percentWidth = WidthFraction.Full.value
        height = 85f

        markTransparent()

        // The heading and the renderer below copy the stem as it is now. Assigning `stem` after
        // `createChildren` does not reach them.
        heading.stem = stem
        appendChild(heading)

        scrollableContent.layout = horizontalLayout(0f, 15f, 0f, 0f, true)

        scroller.percentWidth = WidthFraction.Full.value
        scroller.isHorizontalScrollBarEnabled = false
        scroller.appendChild(scrollableContent)

        appendChild(scroller)

        val itemContainer = StemRenderer<RaceItemView>(context).apply {
            childType = RaceItemView::class

            layout = horizontalLayout(10f, 0f, 0f, 0f, true)

            height = 40f

            stem = this@RaceSwitcherPanel.stem

            // Each created item gets this panel as its `SwitcherListener2`, so item taps and loads
            // come back through `onItemTapped` and `onItemLoaded` here.
            decorate = { item -> item.delegate = this@RaceSwitcherPanel }
        }
        scrollableContent.appendChild(itemContainer)

        // Gives the scroller the panel's full height of 85, set at the top of this method.
        scroller.height = this.height

        // Only the first rendered child is checked. It is flagged so `updateFrame` hides its
        // divider. If it already marked itself selected in its own `createChildren`, the content
        // is shifted 10 to the right.
        itemContainer.children.firstOrNull()?.let { itemView ->
            if (itemView is RaceItemView) {
                itemView.firstItem = true

                if (itemView.itemSelected) { scrollableContent.x = 10f }
            }
        }

    }

    override fun onItemTapped(item: SwitchItem) {
        delegate?.onItemTapped(item)
    }

    /**
     * Load notifications from items are ignored by this panel.
     */
    override fun onItemLoaded(item: SwitchItem) {}

    override fun refreshHeadingFormat() {
        heading.textFormat = largeBoldTextStyle
    }

    companion object {

        /**
         * Shared by the panel and every item. The rose styles mark unselected entries, and the
         * ivory "Alt" styles are swapped in by `onSelected`.
         */
        val largeTextStyle by lazy { TextStyle(Typeface.DEFAULT, 20f, ThemeColors.rose, Gravity.Left) }
        val largeBoldTextStyle by lazy { TextStyle(Typeface.DEFAULT_BOLD, 20f, ThemeColors.ivory, Gravity.Left) }
        val mediumTextStyle by lazy { TextStyle(Typeface.DEFAULT, 15f, ThemeColors.rose, Gravity.Left) }
        val mediumAltTextStyle by lazy { TextStyle(Typeface.DEFAULT, 15f, ThemeColors.ivory, Gravity.Left) }
        val smallTextStyle by lazy { TextStyle(Typeface.DEFAULT, 11f, ThemeColors.rose, Gravity.Left) }
        val smallAltTextStyle by lazy { TextStyle(Typeface.DEFAULT, 11f, ThemeColors.ivory, Gravity.Left) }
    }

    class RaceItemView(context: Context) : LayoutContainer(context), StemAware, SwitchItem {

        override var stem: Stem? = null
            set(value) {
                field?.removeDelegate(this)
                value?.addDelegate(this)
                field = value
            }

        /**
         * Holds the href from the stem data, or stays empty when there is none, in which case the
         * item cannot start out selected.
         */
        override var pageData: String = ""

        var delegate: SwitcherListener2? = null
        var itemSelected: Boolean = false
        var firstItem: Boolean = false
        /**
         * Width of the left divider strip, recomputed on every `updateFrame`.
         */
        var w = 0f

        private val raceTime by lazy { LabelView(context) }
        private val raceName by lazy { LabelView(context) }

        /**
         * Default divider colour, which `updateFrame` restores before choosing the state colour.
         */
        var fill = ArgbColor(16777215, 0.18f)
        private val bounds = Bounds()

        override fun createChildren() {
            layout = verticalLayout()
            height = 40f
            width = 105f
            markTransparent()

            // Shows empty text when the stem or its data is null.
            raceTime.text = stem?.data?.let { HashedValue.getTime(it) } ?: ""
            raceTime.height = 23f
            raceTime.paddingLeft = 10f
            raceTime.textFormat = mediumTextStyle
            raceTime.autoSizeToTextWidth = true
            appendChild(raceTime)

            raceName.text = stem?.data?.getString(HashedValue.name) ?: ""
            raceName.height = 17f
            raceName.paddingLeft = 10f
            raceName.textFormat = smallTextStyle
            raceName.autoSizeToTextWidth = true
            appendChild(raceName)

            // Only the name label is measured. For example, a name 120 wide gives 132, which is
            // larger than 105 and widens the item, while shorter names keep the width at 105.
            val itemWidth = raceName.formatter.width.toFloat() + 12f

            if (itemWidth > width) width = itemWidth

            stem?.data?.let { HashedValue.getHref(it) }?.let { href ->
                pageData = href

                if (RacingSwitcherPanel.currentPageData == pageData) {
                    // The item is selected before the delegate hears of the load, so the delegate
                    // sees it already in the selected state.
                    onSelected()
                    delegate?.onItemLoaded(this)
                }
            }

            // A tap notifies the delegate first, then restyles this item. Other items are not
            // deselected here.
            tapHandler = setTapHandler@{
                delegate?.onItemTapped(this)
                onSelected()
            }
        }

        override fun updateFrame() {
            // Divider strip on the left edge: wider when selected, hidden on the first item
            fill = ArgbColor(16777215, 0.18f)
            // `itemSelected` is checked before `firstItem`, so a selected first item still gets
            // the 2-wide ivory strip.
            when {
                itemSelected -> {
                    w = 2f
                    fill = ThemeColors.ivory
                }
                firstItem -> {
                    w = 0f
                }
                else -> {
                    w = 1f
                }
            }

            // The strip runs from x 0 to `w` over the full height. With `w` at 0 the rectangle is
            // empty.
            bounds.setBounds(0f, 0f, w, height)

            super.updateFrame()
        }

        /**
         * `itemSelected` only changes the divider on the next `updateFrame`.
         */
        override fun onSelected() {
            raceTime.textFormat = mediumAltTextStyle
            raceName.textFormat = smallAltTextStyle

            itemSelected = true
        }

        override fun onDeselected() {
            raceTime.textFormat = mediumTextStyle
            raceName.textFormat = smallTextStyle

            itemSelected = false
        }

        /**
         * Paints only the divider strip, using the bounds and fill computed in `updateFrame`.
         */
        override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
            graphics.fillRect(bounds, fill)
        }
    }
}
