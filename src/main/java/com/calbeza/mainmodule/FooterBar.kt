/*
 * Draws a footer strip 79 units high and as wide as the app's usable width. It fills the strip
 * with the dusk colour and draws two lines: a 1-wide vertical divider at the horizontal centre and
 * a 2-wide line along the top edge. The line endpoints live in one shared companion array. Each
 * paint rewrites their x values from the current rect.
 */
package com.calbeza.mainmodule

import android.content.Context
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

internal open class FooterBar(context: Context) : ValidatedLayout(context) {
    companion object {
        /**
         * Shared by every FooterBar instance. For width 400 the points become (200,0), (200,79),
         * (0,0) and (400,0).
         */
        private val linePoints = arrayOf(
            Point2(0f, 0f),
            Point2(0f, 79f),
            Point2(0f, 0f),
            Point2(0f, 0f)
        )
    }

    public override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        linePoints[0].x = rect.width() / 2
        linePoints[1].x = rect.width() / 2
        linePoints[3].x = rect.width()
        graphics.fillRect(rect, ThemeColors.dusk)
        graphics.drawLine(ThemeColors.ink, 1f, linePoints[0], linePoints[1])
        graphics.drawLine(ThemeColors.ink, 2f, linePoints[2], linePoints[3])
    }

    override fun createChildren() {
        height = 79f
        width = App.usableWidth
    }
}
