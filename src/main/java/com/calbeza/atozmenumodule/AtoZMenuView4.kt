/*
 * Draws a dark placeholder panel with five horizontal rules, placed at y 285 and 250 tall, whose
 * width follows the app's usable width. createChildren registers an App observer that copies the
 * usable width and adds one SkeletonSubtitleBar child. subscribeToApp removes that observer.
 * updateFrame rebuilds the line endpoints from the current width, and paintGraphics reads them, so
 * painting before the first updateFrame hits an uninitialized lateinit array.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App

class AtoZMenuView4(context: Context) : ValidatedLayout(context) {

    /**
     * Ten points read in pairs: indices 0 and 1 give the first line, 2 and 3 the second, and so on
     * up to 8 and 9.
     */
    private lateinit var drawingPoints: Array<Point2>

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.dusk)
        graphics.drawLine(ThemeColors.azure, 1f, drawingPoints[0], drawingPoints[1])
        graphics.drawLine(ThemeColors.azure, 1f, drawingPoints[2], drawingPoints[3])
        graphics.drawLine(ThemeColors.azure, 1f, drawingPoints[4], drawingPoints[5])
        graphics.drawLine(ThemeColors.azure, 1f, drawingPoints[6], drawingPoints[7])
        graphics.drawLine(ThemeColors.azure, 1f, drawingPoints[8], drawingPoints[9])
    }

    fun subscribeToApp() {
        App.removeObserver(this)
    }

    override fun createChildren() {
        y = 285f

        // Sets the width on each update; the lines pick up the new width only when updateFrame
        // runs again.
        App.addObserver(this) {
            this.width = it.usableWidth
        }

        height = 250f

        appendChild(SkeletonSubtitleBar(context))
    }

    override fun updateFrame() {
        super.updateFrame()

        setDrawingPoints()
    }

    private fun setDrawingPoints() {
        // The first rule starts at x 0 and the other four start at 20; all end at the right edge,
        // and the lowest, at 231, stays inside the 250 height.
        drawingPoints = arrayOf(
                //line 1
                Point2(0.0f, 47.0f),
                Point2(width, 47.0f),
                //line 2
                Point2(20.0f, 92.0f),
                Point2(width, 92.0f),
                //line 3
                Point2(20.0f, 139.0f),
                Point2(width, 139.0f),
                //line 4
                Point2(20.0f, 184.0f),
                Point2(width, 184.0f),
                //line 5
                Point2(20.0f, 231.0f),
                Point2(width, 231.0f))
    }
}
