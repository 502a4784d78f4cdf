/*
 * Paints a full-width banner 66 tall at y 210, filled with dusk, with a 1-wide ink line down its
 * horizontal centre. createChildren sets the size and position, and paintGraphics moves two shared
 * points to the current centre on each paint.
 */
package com.calbeza.mainmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.sportsbook.App

internal class BannerBackground(context: Context) : ValidatedLayout(context) {
    companion object {
        /**
         * These points live in the companion, so every instance shares them and each paint
         * overwrites their x before drawing.
         */
        private val topPoint = Point2(0f, 0f)
        private val bottomPoint = Point2(0f, 0f)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {

        val width = rect.width()
        topPoint.x = width / 2f
        bottomPoint.x = rect.width() / 2f
        // 66 equals the 6 * 11 height set in createChildren, so the line runs from the top edge to
        // the bottom edge.
        bottomPoint.y = 66f

        graphics.fillRect(rect,ThemeColors.dusk)
        graphics.drawLine(ThemeColors.ink, 1f, topPoint, bottomPoint)
    }

    override fun createChildren() {
        this.height = 6 * 11f
        this.width = App.usableWidth
        this.y = 210f
    }
}
