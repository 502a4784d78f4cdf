/*
 * Band 83 high at y 94 that paints a dusk fill with a 2-wide ink line on its bottom edge. Its
 * width is App.usableWidth at creation, and MyBetsTab resets it on each layout pass.
 */
package com.calbeza.mainmodule.tabs.mybets

import android.content.Context
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

internal class MyBetsSeparator(context: Context): ValidatedLayout(context) {

    final override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.dusk)
        graphics.drawLine(ThemeColors.ink, 2f, Point2(0f, rect.height()), Point2(rect.width(), rect.height()))
    }

    final override fun createChildren() {
        width = App.usableWidth
        height = 83f
        y = 94f
    }
}
