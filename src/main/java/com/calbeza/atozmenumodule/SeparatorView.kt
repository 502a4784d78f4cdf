/*
 * Draws a 253 high dusk panel placed 45 units down, with a 4-unit cobalt rule along its top and
 * four thin azure rules below it. Its width tracks App.usableWidth through an observer added in
 * createChildren. updateFrame rebuilds the rule endpoints from the current width before
 * paintGraphics reads them.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App

internal class SeparatorView(context: Context): ValidatedLayout(context){

    override fun createChildren() {
        y = 45.0f
        // Width follows usableWidth on every size change.
        App.addObserver(this) {
            width = it.usableWidth.toFloat()
        }

        height = 253.0f
        appendChild(SkeletonSubtitleBar(context))
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.dusk)
        graphics.drawLine(ThemeColors.cobalt, 4.0f, drawingPoints[0], drawingPoints[1])
        graphics.drawLine(ThemeColors.azure, 1.0f, drawingPoints[2], drawingPoints[3])
        graphics.drawLine(ThemeColors.azure, 1.0f, drawingPoints[4], drawingPoints[5])
        graphics.drawLine(ThemeColors.azure, 1.0f, drawingPoints[6], drawingPoints[7])
        graphics.drawLine(ThemeColors.azure, 1.0f, drawingPoints[8], drawingPoints[9])
    }

    override fun updateFrame() {
        super.updateFrame()
        // Thin rules sit at y 47, 93, 139 and 185, 46 apart; the last three start 20 units in.
        drawingPoints = arrayOf(Point2(0.0f, 0.0f), Point2(width, 0.0f),
                Point2(0.0f, 47.0f), Point2(width, 47.0f),
                Point2(20.0f, 93.0f), Point2(width, 93.0f),
                Point2(20.0f, 139.0f), Point2(width, 139.0f),
                Point2(20.0f, 185.0f), Point2(width, 185.0f)
        )
    }

    private lateinit var drawingPoints: Array<Point2>

    /**
     * Removes this view's App observer, after which width no longer follows usableWidth.
     */
    fun registerWithApp(){
        App.removeObserver(this)
    }
}
