/*
 * Paints a footer strip by filling its rect and drawing two lines whose shared endpoints are
 * rewritten from the current width on each paint.
 */
package com.calbeza.mainmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer

internal class MarketStripView(context: Context) : FooterBar(context){

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {

        offsets[0].x = rect.width() / 2
        offsets[1].x = rect.width() / 2
        offsets[3].x = rect.width()

        graphics.fillRect(rect, ThemeColors.dusk)
        graphics.drawLine(ThemeColors.ink, 1.0f, offsets[0], offsets[1])
        graphics.drawLine(ThemeColors.ink, 2.0f, offsets[2], offsets[3])
    }

    override fun createChildren() {
        super.createChildren()
        // Sets a fixed vertical position after the base children are created.
        y = 671f
    }

    companion object {
        /**
         * Shared by every instance: points 0 and 1 form a 67-unit vertical line at mid-width, and
         * points 2 and 3 form a line along the top edge.
         */
        private val offsets = arrayOf(
            Point2(0f, 0f),
            Point2(0f, 67f),
            Point2(0f, 0f),
            Point2(0f, 0f)
        )
    }
}
