/*
 * Draws a bar 66 units high at y 84 across the app's usable width. The bar is filled with dusk and
 * has a one-unit ink line down its horizontal centre.
 */
package com.calbeza.cardstack

import android.content.Context
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

class GradientBar(context: Context) : ValidatedLayout(context) {
    var gradientStart = Point2(0f, 0f)
    var gradientEnd = Point2(0f, 66f)

    override fun createChildren() {
        height = 66f
        width = App.usableWidth
        y = 84f
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.dusk)
        // Both endpoints take their x from the current width on each paint. For example, width 400
        // puts the line at x 200, from y 0 to y 66.
        gradientStart.x = rect.width() / 2f
        gradientEnd.x = rect.width() / 2f
        graphics.drawLine(color = ThemeColors.ink, width = 1f, from = gradientStart, to = gradientEnd)
    }
}
