/*
 * Shows a bold text bubble with a small arrow on top as a popup that fades and slides in, then
 * removes itself after a delay or when tapped. Layout sizes the label to its text up to 270 wide
 * and derives the bubble and shadow rectangles from that size, which paintGraphics then fills.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledPath
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

class SwitcherLabel(context: Context): ValidatedLayout(context), PopupComponent {

    companion object {
        private val labelFormat = TextStyle(Typeface.DEFAULT_BOLD, 13f, ThemeColors.onyx, Gravity.Left)
    }

    class ArrowView(context: Context): ValidatedLayout(context) {
        /**
         * Traces a triangle 16 wide and 9 tall with its apex at (8, 0); the last point closes the
         * outline back at the apex.
         */
        private var points = arrayOf(
            Point2(8f, 0f),
            Point2(0f, 9f),
            Point2(16f, 9f),
            Point2(8f, 0f)
        )

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            val path = ScaledPath()
            path.moveTo(points[0].x, points[0].y)
            for (point in points.drop(1)) path.lineTo(point.x, point.y)
            graphics.fillPath(path, ThemeColors.mist)
        }

        override fun createChildren() {
            markTransparent()
            x = 25f
            width = 16f
            height = 9f
        }

    }

    private val label = AttributedTextView(context)
    private val arrow = ArrowView(context)
    /**
     * Passed to the label in createChildren, so it must be set before that runs.
     */
    internal var mlKey = "change"

    private var topBorder = ScaledRectF()
    private var bottomBorder = ScaledRectF()

    override val showAnimation: TweenAnimation
        get() {
            // Captured once when the animation is read; at value 0.5 alpha is 0.5 and y is startY
            // plus 5, ending at startY with full alpha.
            val startY = y
            return tween(setter = { value -> alpha = value; y = startY + 10f - value * 10f }, from = { 0f }, to = { 1f }, duration = 0.75f, easing = Easings3.easeOutCubic)
        }

    override fun hide() {
        PopupManager.removePopup(this)
    }

    override fun show() {
        PopupManager.addPopup(this)
    }

    override fun createChildren() {
        markTransparent()

        label.textFormat = labelFormat
        label.autoSizeToTextHeight = true
        label.onChanged(mlKey, ModuleName.LateralSwitcher)
        appendChild(label)
        appendChild(arrow)

        // The popup removes itself after the 4f delay even if never tapped.
        after(4f) {
            PopupManager.removePopup(this)
        }

        tapHandler = setTapHandler@{
            PopupManager.removePopup(this)
        }
    }


    override fun onLayoutRequested() {
        label.width = 270f

        val textSize = label.formatter
        label.x = 15f
        label.y = 22f
        // Text narrower than 270 shrinks the label; text of width 200 gives label width 200 and
        // bubble width 231.
        if (textSize.width.toFloat() < 270f) {
            label.width = textSize.width.toFloat()
        }
        width = label.width + 30 + 1
        // The label's 22 offset counted twice, minus 2, so a 16-tall label gives height 58.
        height = label.height + label.y * 2 - 2

        topBorder.setBounds(0f, 9f, width - 4, height - 14)
        // Same bottom edge as topBorder but shifted 4 right and 3 down; it is painted first, so it
        // shows as a shadow behind the bubble.
        bottomBorder.setBounds(4f, 12f, width - 4, height - 14)
    }


    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(bottomBorder, ThemeColors.faintShadow, 2f)
        graphics.fillRoundRect(topBorder, ThemeColors.mist, 2f)
    }
}
