/*
 * Draws a graphite bar 128 units tall, as wide as App.usableWidth when it is created, with a
 * 4-unit ebony line along its bottom edge and six IconRectView children in a row at y = 65.
 */
package com.calbeza.mainmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App

class SportsIconBar(context: Context) : ValidatedLayout(context) {

    /**
     * These points are shared by every instance and rewritten on each paint.
     */
    companion object {
        private val lineStart = Point2(0f, 0f)
        private val lineEnd = Point2(0f, 0f)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // lineStart keeps x = 0, so the line runs from the bottom-left corner to the bottom-right
        // one.
        lineStart.y = rect.height()
        lineEnd.x = rect.width()
        lineEnd.y = rect.height()
        graphics.fillRect(rect, ThemeColors.graphite)
        graphics.drawLine(ThemeColors.ebony, 4f, lineStart, lineEnd)
    }

    fun bindToAppSize() {
        App.removeObserver(this)
    }

    override fun createChildren() {
        // Width is read once from App.usableWidth; this view never registers as an observer.
        width = App.usableWidth
        height = 128f
        // Icon x positions step by about 60 units.
        arrayOf(22f, 83f, 144f, 204f, 264f, 324f).forEach {
            appendChild(IconRectView(context).apply {
                y = 65f
                x = it
            })
        }
    }
}
