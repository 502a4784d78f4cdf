/*
 * Builds a 300 by 44 selectable row whose checkbox shows the stem's label on a filled background
 * with a bottom rule. A tap selects the checkbox, reveals an animated tick near its right edge and
 * passes the stem to the listener set through item; a shared flag blocks taps on every row until
 * the tick hides three seconds later.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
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
import app.theme.ThemeColors

internal class SelectableOffer(context: Context) : StemView(context) {

    /**
     * Built on first access without locking, so the setters below may create it before
     * createChildren appends it.
     */
    private val checkbox by lazy(LazyThreadSafetyMode.NONE) { CheckboxButton(context) }

    companion object {
        // Shared by all rows so only one tick animation runs at a time.
        var tickShown = false
        val regularFormat = TextStyle(Typeface.DEFAULT, 13f, ThemeColors.gunmetal, Gravity.Natural)
        val boldFormat = TextStyle(Typeface.DEFAULT_BOLD, 13f, ThemeColors.gunmetal, Gravity.Natural)
    }

    /**
     * Keeps its own copy; a tap selects the checkbox without updating this field, so the getter
     * can read false while the checkbox shows selected.
     */
    var defaultSelected: Boolean = false
        set(value) {
            if (checkbox.defaultSelected != value) {
                checkbox.defaultSelected = value
            }
            field = value
        }

    var item: StemSelectionListener? = null
        set(value) {
            checkbox.offerModel = value
            field = value
        }

    override fun createChildren() {
        width = 300f
        height = 44f

        appendChild(checkbox)
    }

    override fun onCreateChildren() {
        checkbox.stem = stem
    }

    class CheckboxButton(m: Context) : StemAttributeView(m) {

        private var selected = false
        var offerModel: StemSelectionListener? = null
        /**
         * Built while the view still has its construction-time size; updateFrame replaces both
         * ends so the line runs along the bottom edge, e.g. (0, 44) to (300, 44).
         */
        private val arrowPoints = arrayOf(Point2(0f, height), Point2(width, height))

        private var fillColor = ThemeColors.steel

        /**
         * Restyles and repaints only when the value changes: true gives the light fill and bold
         * text, false the darker fill and regular text.
         */
        var defaultSelected: Boolean
            get() = selected
            set(value) {
                if (selected != value) {
                    if (value) {
                        fillColor = ThemeColors.mist
                        textFormat = boldFormat
                    } else {
                        fillColor = ThemeColors.steel
                        textFormat = regularFormat
                    }

                    invalidateGraphics()
                }
                selected = value
            }

        override fun createChildren() {
            moduleName = ModuleName.MembersMenuModule
            width = 300f
            height = 44f

            stemAttributeName = HashedValue.label

            paddingLeft = 9f
            paddingTop = 12f

            // Applies the style for any selection set before creation, since the setter only
            // restyles on a change.
            if (selected) {
                textFormat = boldFormat
            } else {
                textFormat = regularFormat
            }

            if (selected) {
                fillColor = ThemeColors.mist
            } else {
                fillColor = ThemeColors.steel
            }

            super.createChildren()
        }

        /**
         * Does nothing without a stem or while any row's tick is shown; otherwise it shows the
         * tick, selects this checkbox and notifies the listener with the stem.
         */
        override var tapHandler: ((TapEvent) -> Unit)? = {
            if (stem != null) {
                if (!tickShown) {
                    tickShown = true

                    val tick = TickView(m)
                    appendChild(tick)
                    tick.animateTick()
                    ValidatedLayout.alignOps.centerVertically(this, tick)
                    // Set after centring so it overrides the horizontal position, e.g. 300 - 30
                    // = 270.
                    tick.x = width - 30f

                    defaultSelected = true

                    stem?.let { offerModel?.onStemSelected(it) }

                    // After three seconds the mask slides back over the tick and taps are accepted
                    // again on every row.
                    after(3f) {
                        tick.hideTick()
                        tickShown = false
                    }
                }
            }
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(rect, fillColor)
            graphics.drawLine(ThemeColors.platinum, 1f, arrowPoints[0], arrowPoints[1])
        }

        override fun updateFrame() {
            arrowPoints[0] = Point2(0f, height)
            arrowPoints[1] = Point2(width, height)

            super.updateFrame()
        }
    }

    /**
     * A 16 by 12 check mark drawn as two lines, hidden or shown by a child mask filled with the
     * same light colour as a selected checkbox.
     */
    class TickView(context: Context) : ValidatedLayout(context) {

        private val tickMask by lazy(LazyThreadSafetyMode.NONE) { ValidatedLayout(context) }

        private val tickPoints: Array<Point2> = arrayOf(Point2(0f, 6f), Point2(5f, 11.5f), Point2(16f, 0f))

        override fun createChildren() {
            width = 16f
            height = 12f

            markTransparent()

            appendChild(tickMask)
        }

        override fun onLayoutRequested() {
            tickMask.width = width
            tickMask.height = height
            // The mask starts just right of the tick, leaving it uncovered until animateTick or
            // hideTick moves it.
            tickMask.x = width
            tickMask.setBackgroundColor(ThemeColors.mist.argb)
        }

        fun hideTick() {
            tickMask.x = 0f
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

        fun animateTick() {
            // Slides the mask from 0, covering the tick, to the width of 16 over half a second,
            // uncovering the mark from left to right.
            tween(
                setter = {
                    tickMask.x = it
                }, from = {
                    0f
                }, to = {
                    width
                }, duration = 0.5f, easing = Easings3.easeOutCubic
            )
            Haptics.selection(this)
        }
    }
}
