/*
 * Draws a rounded bar 7 units high whose gradient child fills the share of the width given by
 * value over maxValue. Changing value, maxValue or width recomputes the fill width, and so does a
 * layout request.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import app.theme.ThemeColors

class ProgressBarView(context: Context) : ValidatedLayout(context) {

    var value: Double = 9.0
        set(newValue) {
            if (newValue == field) return
            field = newValue
            updateFillWidth()
        }

    var maxValue: Double = 20.0
        set(newValue) {
            if (newValue == field) return
            field = newValue
            updateFillWidth()
        }

    private val fill = GradientDivider(context)

    private var barWidth = 0f

    override var width: Float
        get() = barWidth
        set(newWidth) {
            // Unchanged widths return early and skip the fill recompute.
            if (newWidth == barWidth) return

            barWidth = newWidth

            updateFillWidth()
        }

    private fun updateFillWidth() {
        // The ratio is capped at 1 so that a value above the maximum fills the bar exactly. For
        // example, value 9, maxValue 20 and a width of 200 give a fill of 90, while value 30 gives
        // 200.
        fill.width = (barWidth * minOf(1f, (value / maxValue).toFloat()))
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.platinum, 3.5f)
    }

    override fun onLayoutRequested() {
        updateFillWidth()
    }

    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        height = 7f
        markTransparent()
        appendChild(fill)
    }
}
