/*
 * Draws a divider 100 high, filled dusk, with a 2-wide denim line along y 1 and a 1-wide ink line
 * along y 52.
 */
package com.calbeza.cardstack

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App

internal class StackDividerShort(context: Context) :
    ValidatedLayout(context) {

    var fillStart = Point2(1f, 1f)
    var fillEnd = Point2(0f, 1f)
    var lineStart = Point2(0f, 52f)
    var lineEnd = Point2(0f, 52f)

    override fun paintGraphics(scaledRect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(scaledRect, ThemeColors.dusk)

        // The line ends follow the current width on each paint; at width 400 the denim line runs
        // from (1,1) to (400,1) and the ink line from (0,52) to (400,52).
        fillEnd.x = scaledRect.width()
        lineEnd.x = scaledRect.width()

        graphics.drawLine(ThemeColors.denim, width = 2f, fillStart, fillEnd)

        graphics.drawLine(ThemeColors.ink, width = 1f, lineStart, lineEnd)
    }

    override fun createChildren() {
        height = 100f
        width = App.usableWidth
    }
}
