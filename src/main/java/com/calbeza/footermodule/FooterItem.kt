/*
 * Builds one 300×44 footer row. A FooterItem wraps a FooterLabel that shows text for the row's
 * stem. Tapping the label turns it bold on a mist background, slides in a FooterCheckmark and
 * passes the stem to the FooterDelegate. The FooterItem's delegate and defaultSelected setters
 * forward to the label, so a list can set and clear the selection from outside. The companion's
 * tickVisible flag is shared by every row, so only one checkmark shows at a time until the
 * after(3f) timer clears it.
 */
package com.calbeza.footermodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAttributeView
import com.calbeza.gen6.ui.StemView
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.Haptics
import com.calbeza.gen6.util.ModuleName

class FooterItem(context: Context) : StemView(context) {

    /**
     * Created on first access, which may be a setter call that runs before createChildren.
     */
    private val localizedTextChild by lazy { FooterLabel(context) }

    override fun onCreateChildren() {
        // Hands the row's stem to the label, which renders it and passes it to the delegate when
        // tapped.
        localizedTextChild.stem = stem
    }

    override fun createChildren() {
        width = 300f
        height = 44f
        appendChild(localizedTextChild)
    }

    /**
     * Stored here and forwarded to the label, because the label's tapHandler is what calls
     * onStemSelected.
     */
    var delegate: FooterDelegate? = null
        set(value) {
            localizedTextChild.delegate = value
            field = value
        }

    var defaultSelected = false
        set(value) {
            // Compared with the label, which a tap selects directly, so the label is restyled only
            // on an actual change.
            if (localizedTextChild.defaultSelected != value) {
                localizedTextChild.defaultSelected = value
            }
            field = value
        }

    class FooterCheckmark(context: Context) : ValidatedLayout(context) {
        /**
         * The tick is two strokes in the 16×12 box, from (0,6) to (5,11.5) to (16,0); updateFrame
         * resets these points on every frame.
         */
        private val tickPoints = arrayOf(Point2(0f, 6f), Point2(5f, 11.5f), Point2(16f, 0f))

        /**
         * Painted in ThemeColors.mist, the selected label's background, so sliding it over the
         * tick hides it and sliding it away reveals it.
         */
        private val tickMask by lazy { ValidatedLayout(context) }

        override fun createChildren() {
            width = 16f
            height = 12f
            markTransparent()

            appendChild(tickMask)
        }

        override fun onLayoutRequested() {
            tickMask.apply {
                width = this@FooterCheckmark.width
                height = this@FooterCheckmark.height
                // At layout the mask sits just right of the tick, leaving the tick uncovered until
                // animateIn or moveTickOffscreen moves it.
                x = this@FooterCheckmark.width
                setBackgroundColor(ThemeColors.mist.argb)
            }
        }

        override fun updateFrame() {
            tickPoints[0] = Point2(0f, 6f)
            tickPoints[1] = Point2(5f, 11.5f)
            tickPoints[2] = Point2(16f, 0f)

            super.updateFrame()
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.drawLine(ThemeColors.basil, 1f, tickPoints[0], tickPoints[1])
            graphics.drawLine(ThemeColors.basil, 1f, tickPoints[1], tickPoints[2])
        }

        fun animateIn() {
            // Tweens the mask's x between 0, where it covers the tick, and width, where it is
            // clear of it, with an ease-out cubic curve over 0.5, so the tick is uncovered from
            // its left end first.
            tween({ tickMask.x = it }, { 0f }, { width }, 0.5f, Easings3.easeOutCubic)
            Haptics.success(this)
        }

        fun moveTickOffscreen() {
            // Slides the mask back over the tick, hiding it without removing the view.
            tickMask.x = 0f
        }
    }

    class FooterLabel(context: Context) : StemAttributeView(context) {
        var delegate: FooterDelegate? = null

        var defaultSelected = false
            set(value) {
                // Restyles only on a change; these colors and formats must match the ones chosen
                // in createChildren.
                if (field != value) {
                    backgroundColor = if (value) ThemeColors.mist else ThemeColors.steel
                    textFormat = if (value) boldFormat else regularFormat
                    invalidateGraphics()
                }
                field = value
            }

        /**
         * Built from the size at construction, before createChildren sets 300×44; updateFrame
         * moves them to the bottom edge.
         */
        private val points = arrayOf(Point2(0f, height), Point2(width, height))
        private var backgroundColor = ThemeColors.steel
        override fun createChildren() {
            moduleName = ModuleName.FooterModule
            width = 300f
            height = 44f
            stemAttributeName = HashedValue.stemAttributeName()
            paddingLeft = 9f
            paddingTop = 12f
            // Repeats the setter's styling so that a defaultSelected value set before the children
            // exist still shows.
            textFormat = if (defaultSelected) boldFormat else regularFormat
            backgroundColor = if (defaultSelected) ThemeColors.mist else ThemeColors.steel

            super.createChildren()
        }

        /**
         * Ignores the tap when the row has no stem or when any row's checkmark is still showing.
         */
        override var tapHandler: ((TapEvent) -> Unit)? = {
            if (stem != null) {
                if (!tickVisible) {
                    tickVisible = true
                    val checkmark = FooterCheckmark(context)
                    appendChild(checkmark)
                    checkmark.animateIn()
                    // Places the 16-wide tick 30 from the right edge, so with width 300 it spans x
                    // = 270 to 286.
                    checkmark.x = width - 30
                    // Selects this label before notifying, so FooterList's onStemSelected only has
                    // to clear the other rows.
                    defaultSelected = true
                    stem?.let { stem -> delegate?.onStemSelected(stem) }

                    // after(3f) hides the tick again and lowers the shared flag, so a later tap on
                    // any row can show a new checkmark.
                    after(3f) {
                        checkmark.moveTickOffscreen()
                        tickVisible = false
                    }
                }
            }
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(rect, backgroundColor)
            // Thin separator line of width 1 in ThemeColors.platinum along the bottom edge.
            graphics.drawLine(ThemeColors.platinum, 1f, points[0], points[1])
        }

        override fun updateFrame() {
            points[0] = Point2(0f, height)
            points[1] = Point2(width, height)

            super.updateFrame()
        }
    }

    companion object {
        /**
         * Shared by all FooterItem instances, so while one checkmark is showing, taps on every row
         * are ignored.
         */
        var tickVisible = false
        /**
         * The two formats differ only in typeface, and labels switch between them on selection.
         */
        val regularFormat = TextStyle(Typeface.DEFAULT, 13f, ThemeColors.gunmetal, Gravity.Natural)
        val boldFormat = TextStyle(Typeface.DEFAULT_BOLD, 13f, ThemeColors.gunmetal, Gravity.Natural)
    }
}
