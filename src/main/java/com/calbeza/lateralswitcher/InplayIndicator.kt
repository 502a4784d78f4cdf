/*
 * A transparent 50 by 50 view that draws an X from two one-unit lines, (23,23)–(33,33) and
 * (23,33)–(33,23). The lines are ThemeColors.rose while inplay is true and a translucent color
 * otherwise.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import app.theme.ThemeColors

class InplayIndicator(context: Context) : ValidatedLayout(context) {

    /**
     * The plain setter triggers nothing, so a new value shows at the next paintGraphics.
     */
    var inplay = false

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        val color = if (inplay) {
            ThemeColors.rose
        } else {
            inplayColor
        }

        graphics.drawLine(color, 1f, dotSizes[0], dotSizes[1])
        graphics.drawLine(color, 1f, dotSizes[2], dotSizes[3])
    }

    override fun createChildren() {
        markTransparent()
        width = 50f
        height = 50f
    }

    companion object {
        private val inplayColor: ArgbColor = ArgbColor(0x00FFFFFF, 0.75f)
        /**
         * Indices 0–1 are the endpoints of one diagonal and 2–3 of the other.
         */
        private val dotSizes = arrayOf(
            Point2(23f, 23f), Point2(33f, 33f), Point2(23f, 33f), Point2(33f, 23f)
        )
    }
}
