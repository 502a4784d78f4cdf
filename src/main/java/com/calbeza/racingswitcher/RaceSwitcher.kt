/*
 * Builds a scrollable horizontal switcher strip: a header label sits above a scroll view whose
 * list holds a StemRenderer, which creates one SwitcherItem per entry of the bound stem. Each item
 * compares its PageData with RacingSwitcherPanel.currentPageData to decide whether it starts
 * selected. Items report loads and taps back to RaceSwitcher through the decorate hook, and taps
 * are then passed on to the outer delegate. The stem must be assigned before createChildren runs,
 * because the header and repeater copy it at that point.
 */
package com.calbeza.racingswitcher

import com.calbeza.gen6.ui.x
import com.calbeza.gen6.ui.y
import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemRenderer
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedScrollView
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.verticalLayout
import app.theme.ThemeColors

class RaceSwitcher(context: Context) : LayoutContainer(context), SwitcherHost, SwitcherListener2 {

    override var delegate: SwitcherListener? = null

    /**
     * Moves this switcher's delegate registration from the old stem to the new one before storing
     * it, so only the current stem notifies it. Reassigning the same stem removes the registration
     * and then adds it again.
     */
    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this@RaceSwitcher)
            value?.addDelegate(this@RaceSwitcher)
            field = value
        }

    ///////////////////////
    // Child Controls
    //////////////////////
    private val header = UnderlinedLabel(context)
    private val scroller = ValidatedScrollView(context)
    private val list = LayoutContainer(context)

    ///////////////////////
    // Drawing
    //////////////////////
    private val dividerRect = ScaledRectF()
    private val dividerFill = ArgbColor(0xFFFFFF, 0.1f)

    override fun createChildren() {
        layout = verticalLayout()
        percentWidth = WidthFraction.Full.value
        markTransparent()
        height = 68f

        header.stem = stem
        appendChild(header)

        list.layout = horizontalLayout(horizontalMargin = 10f)
        list.percentWidth = WidthFraction.Full.value
        scroller.percentWidth = WidthFraction.Full.value
        scroller.appendChild(list)
        appendChild(scroller)

        val repeater = StemRenderer<SwitcherItem>(context)
        repeater.layout = horizontalLayout(horizontalMargin = 10f)
        repeater.percentWidth = WidthFraction.Full.value
        repeater.height = 35f
        repeater.childType = SwitcherItem::class
        repeater.stem = stem
        // Runs on each SwitcherItem the repeater creates, pointing it back at this switcher so its
        // onItemLoaded and onItemTapped calls arrive here.
        repeater.decorate = {
            it.delegate = this
        }
        list.appendChild(repeater)

        // Copies the 68 height set at the top of this method, so the scroll view fills the whole
        // strip below nothing but its own content.
        scroller.height = height

        // The first item draws no divider; if it is already selected, shift the list in
        val items = repeater.children
        // Reads the repeater's children right after it is appended; if none exist yet, no item is
        // marked first.
        if (items.isNotEmpty()) {
            val first = items[0] as? SwitcherItem
            first?.firstItem = true
            if (first?.itemSelected == true) {
                list.x = 10f
            }
        }
    }

    override fun onItemTapped(item: SwitchItem) {
        delegate?.onItemTapped(item)
    }

    override fun onItemLoaded(item: SwitchItem) {
        // Runs once after the list's next layout and then clears itself. For example, with width
        // 300 and an item at x 280 that is 105 wide, 385 exceeds 300, so the offset becomes 270
        // and the item sits 10 in from the left edge.
        list.postLayout = {
            if (item.x + item.width > width) {
                scroller.contentOffset.x = item.x - 10f
            }
            list.postLayout = null
        }
    }

    override fun updateFrame() {
        // Draws a 1-unit line on the bottom row; with height 68 it starts at y 67.
        dividerRect.setBounds(0f, height-1, width, 1f)
        super.updateFrame()
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(dividerRect, dividerFill)
    }

    override fun refreshHeadingFormat() {
        header.textFormat = headerStyle()
    }

    class SwitcherItem(context: Context) : StemTextView(context), SwitchItem {

        var delegate: SwitcherListener2? = null
        var itemSelected = false
        var firstItem = false

        var w = 0f
        var fill = ArgbColor(0xFFFFFF, 0.18f)

        override var pageData: String = ""

        override fun createChildren() {
            height = 23f
            width = 105f
            paddingLeft = 10f
            autoSizeToTextWidth = true
            markTransparent()
            stem?.data?.apply {
                // If the stem has no PageData, the block returns early, pageData stays empty and
                // the item is not selected here.
                pageData = HashedValue.PageData.at(this) ?: return@apply
                if (RacingSwitcherPanel.currentPageData == pageData) {
                    onSelected()
                    // This runs before super.createChildren, so the delegate must already have
                    // been set by the decorate hook or the scroll request is lost.
                    delegate?.onItemLoaded(this@SwitcherItem)
                }
            }
            super.createChildren()
            // Notifies the delegate first and then selects itself; other items are not deselected
            // here.
            tapHandler = {
                delegate?.onItemTapped(this)
                onSelected()
            }
        }

        private val fillRect = ScaledRectF()

        override fun updateFrame() {
            // A selected item gets a 2-wide ivory bar. An unselected first item gets width 0, so
            // no divider is drawn even though the previous fill is kept. Every other item gets a
            // 1-wide translucent bar.
            when {
                itemSelected -> {
                    w = 2f
                    fill = ThemeColors.ivory
                }
                firstItem -> w = 0f
                else -> {
                    w = 1f
                    fill = ArgbColor(0xFFFFFF, 0.18f)
                }
            }
            fillRect.setBounds(0f, 0f, w, this@SwitcherItem.height)
            super.updateFrame()
        }

        override fun onSelected() {
            textFormat = selectedStyle()
            itemSelected = true
            invalidateGraphics()
        }

        override fun onDeselected() {
            textFormat = itemStyle()
            itemSelected = false
        }

        override fun onCreateChildren() {
            // Picks the style matching the current state, since onSelected may already have run
            // while createChildren was reading the page data.
            textFormat = if (itemSelected) selectedStyle() else itemStyle()
            super.onCreateChildren()
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(fillRect, fill)
        }

    }

    /**
     * Each style is built lazily on first use and then shared by all instances.
     */
    companion object Styles {

        fun headerStyle(): TextStyle = headerFormat

        private val headerFormat by lazy {
            TextStyle(Typeface.DEFAULT_BOLD, 20f, ThemeColors.ivory, Gravity.Left)
        }

        fun itemStyle(): TextStyle = itemFormat

        private val itemFormat by lazy {
            TextStyle(Typeface.DEFAULT, 15f, ThemeColors.rose, Gravity.Left)
        }

        fun selectedStyle(): TextStyle = selectedFormat

        private val selectedFormat by lazy {
            TextStyle(Typeface.DEFAULT_BOLD, 15f, ThemeColors.ivory, Gravity.Left)
        }

    }

}
