/*
 * Builds a tappable heading over a horizontally scrolling row of items, which a StemRenderer
 * creates from this view's stem. Each SwitcherItem gets this view as its delegate, so an item tap
 * reaches onItemTapped here, is forwarded to the outer delegate and restyles the heading. A
 * heading tap decodes the stem's page data and reports it through onMeetingSelected. Scroll
 * position is set once by a postLayout pass after the first layout, and again whenever an item
 * that matches the current page reports itself loaded. The stem must be assigned before
 * onCreateChildren, since it is copied into the heading and the renderer only at creation.
 */
package com.calbeza.racingswitcher

import com.calbeza.gen6.ui.x
import com.calbeza.gen6.ui.y
import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemRenderer
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ValidatedScrollView
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.verticalLayout
import app.theme.ThemeColors

// Tappable heading above a horizontally scrolling row of switcher items
class RaceSwitcherView(context: Context) : LayoutContainer(context), SwitcherHost, SwitcherListener2 {

    /**
     * These three children are created on first access, which happens in onCreateChildren.
     */
    private val heading by lazy { UnderlinedLabel(context)}
    private val scroller by lazy { ValidatedScrollView(context) }
    private val scrollableContent by lazy { LayoutContainer(context) }
    override var delegate: SwitcherListener? = null

    /**
     * Detaches this view from the old stem before attaching it to the new one, so it stays
     * registered with only one stem; children built earlier keep the stem they were given.
     */
    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    /**
     * Forwards the tap first, then restyles the heading.
     */
    override fun onItemTapped(item: SwitchItem) {
        delegate?.onItemTapped(item)
        refreshHeadingFormat()
    }

    /**
     * The first matching branch wins. For example, with width 300 and an item at x 280 that is 70
     * wide, 350 > 300, so the row scrolls to its end (content width minus 300). An item at x 0
     * scrolls to the start. An item at or left of the current offset scrolls to x + 10. Any other
     * item leaves the offset unchanged.
     */
    override fun onItemLoaded(item: SwitchItem) {
        heading.textFormat = largeBoldFormat
        when {
            item.x + item.width > width -> {
                scroller.contentOffset.x = scrollableContent.width - width
            }

            item.x == 0f -> {
                scroller.contentOffset.x = 0f
            }

            item.x <= scroller.contentOffset.x -> {
                scroller.contentOffset.x = item.x + 10f
            }
        }
    }

    /**
     * Items also call this through SwitcherListener2 after they are tapped.
     */
    override fun refreshHeadingFormat() {
        heading.textFormat = largeBoldFormat
        heading.showUnderline()
    }

    override fun onCreateChildren() {
        layout = verticalLayout()
        percentWidth = WidthFraction.Full.value
        height = 63f

        heading.stem = stem
        appendChild(heading)

        // Restyles the heading before decoding; the delegate hears nothing if there is no stem, no
        // data, or decoding returns null.
        heading.tapHandler = setTapHandler@{
            refreshHeadingFormat()

            stem?.data?.let { stemData ->
                HashedValue.readPageData(stemData)?.let { meetingSwitcherStem ->
                    delegate?.onMeetingSelected(meetingSwitcherStem)
                }
            }
        }

        scrollableContent.layout = horizontalLayout(centerVertically = true)

        scroller.height = height
        scroller.percentWidth = WidthFraction.Full.value
        scroller.isHorizontalScrollBarEnabled = false
        scroller.appendChild(scrollableContent)
        appendChild(scroller)

        // decorate makes this view each created item's delegate, which routes item taps and load
        // events back here.
        val switcherContainer = StemRenderer<SwitcherItem>(context).apply {
            childType = SwitcherItem::class
            layout = horizontalLayout(centerVertically = true)
            height = 52f
            stem = this@RaceSwitcherView.stem
            decorate = { it.delegate = this@RaceSwitcherView }
        }
        scrollableContent.appendChild(switcherContainer)
        val allItems = switcherContainer.children

        // Runs after layout to scroll so that the item before the current page's item sits at the
        // left edge.
        scrollableContent.postLayout = postLayout@{
            var previousItem: ValidatedLayout? = null
            for (item in allItems) {
                // Any child that is not a SwitcherItem ends the whole pass before the hook is
                // cleared, so the pass runs again on the next layout.
                val switchItem = item as? SwitcherItem ?: return@postLayout
                val currentItemsData = switchItem.pageData
                val currentDataDefined = stem?.data?.let { HashedValue.readPageData(it) }
                // Page data is still empty until the item's onCreateChildren decodes it, and it
                // can never match if decoding the stem returns null.
                if (currentItemsData == currentDataDefined) {
                    // scroll so the item before the current one starts at the left edge
                    scroller.contentOffset.x = previousItem?.x ?: 0f
                }
                // indent the row when the selected item is the first one
                if (switchItem.itemSelected && switchItem.firstItem) {
                    scrollableContent.x = 10f
                }
                previousItem = switchItem
            }
            // Clearing the hook limits the pass to a single successful run.
            scrollableContent.postLayout = null
        }
        (switcherContainer.children.firstOrNull() as? SwitcherItem)?.firstItem = true
    }

    /**
     * Text item for one child stem. Three flags make each setup step in onCreateChildren run only
     * once.
     */
    class SwitcherItem(context: Context) : StemTextView(context), SwitchItem {
        companion object ItemCompanion {
            private const val CFD_KEY = "cfd"
        }

        override var pageData: String = ""
        var itemSelected = false

        var delegate: SwitcherListener2? = null
        var firstItem = false
        var w = 0f
        /**
         * Translucent white is the default stripe colour; onLayoutRequested sets it again for
         * unselected items.
         */
        var fill = ArgbColor(0xFFFFFF, 0.18f)
        private val rect = ScaledRectF()
        override fun onCreateChildren() {
            if (needsPageData) {
                stem?.data?.let {
                    HashedValue.readPageData(it)?.let { sy ->
                        pageData = sy
                        // The matching item selects itself. It tells the host through invokeLater
                        // rather than during creation, so the host's scroll logic runs later.
                        if (RacingSwitcherPanel.currentPageData == pageData) {
                            onSelected()
                            DataRegistry.validator.invokeLater { delegate?.onItemLoaded(this) }
                        }
                    }
                }
                // The flag is cleared even when decoding fails, so there is no retry.
                needsPageData = false
            }

            // Width is narrowed to 50 only when the parent stem's display code equals the cfd key;
            // otherwise it keeps the 70 set in createChildren.
            if (needsCfdWidth) {
                stem?.parent?.data?.getString(HashedValue.displayCode())?.let {
                    if (it == CFD_KEY) {
                        width = 50f
                    }
                }
                needsCfdWidth = false
            }

            if (needsStyle) {
                // Auto width applies only when the value is exactly "1". Marking the layout dirty
                // makes onLayoutRequested apply the text width.
                if (stem?.data?.getString(HashedValue.autoWidth()) == "1") {
                    widenToText = true
                    markLayoutDirty()
                }
                needsStyle = false
            }
            super.onCreateChildren()
        }

        override fun onLayoutRequested() {
            // Selection wins over firstItem. An unselected first item gets w 0 but keeps whatever
            // fill it last had.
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
            // w becomes one edge of the painted rect, so a w of 0 gives an empty stripe.
            rect.setBounds(0f, 15f, w, 23f)
            super.onLayoutRequested()
            // One-shot: width becomes formatter.width.toFloat() + 20, then the flag is cleared.
            if (widenToText) {
                width = formatter.width.toFloat() + 20f
                widenToText = false
            }
        }

        private var needsPageData = true
        private var needsCfdWidth = true
        private var needsStyle = true
        private var widenToText = false

        /**
         * Sets default size and padding before the superclass builds the text.
         */
        override fun createChildren() {
            height = 52f
            width = 70f
            paddingLeft = 10f

            markTransparent()

            textFormat = smallRegularFormat

            super.createChildren()

            // Notifies the delegate, which forwards the tap and restyles the heading, then selects
            // this item, then restyles the heading again.
            tapHandler = setTapHandler@{
                delegate?.onItemTapped(this)
                onSelected()
                delegate?.refreshHeadingFormat()
            }
        }

        override fun onSelected() {
            textFormat = smallBoldFormat
            itemSelected = true
        }

        override fun onDeselected() {
            textFormat = smallRegularFormat
            itemSelected = false
        }

        /**
         * Paints this item's own stripe rect and ignores the rect passed in.
         */
        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(this.rect, fill)
        }
    }

    /**
     * These shared styles are created lazily once and reused by every instance.
     */
    companion object {
        val largeRegularFormat by lazy { TextStyle(Typeface.DEFAULT, 20f, ThemeColors.rose, Gravity.Left) }

        val largeBoldFormat by lazy { TextStyle(Typeface.DEFAULT_BOLD, 20f, ThemeColors.ivory, Gravity.Left) }

        val smallRegularFormat by lazy { TextStyle(Typeface.DEFAULT, 15f, ThemeColors.rose, Gravity.Left) }

        val smallBoldFormat by lazy { TextStyle(Typeface.DEFAULT, 15f, ThemeColors.ivory, Gravity.Left) }
    }
}
