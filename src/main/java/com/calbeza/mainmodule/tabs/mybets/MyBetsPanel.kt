/*
 * Fixed 128-high band at y 177 that is as wide as App.usableWidth when its children are created.
 * It holds one MyBetsTitleView, which it passes to alignOps.align. It paints a dusk fill with a
 * 5-wide moss line along its bottom edge, and MyBetsTab resets its width on each layout.
 */
package com.calbeza.mainmodule.tabs.mybets

import android.content.Context
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

internal class MyBetsPanel(context: Context): ValidatedLayout(context) {

    final override fun createChildren() {
        width = App.usableWidth
        height = 128f
        y = 177f

        val title = MyBetsTitleView(context)
        appendChild(title)

        alignOps.align(this, title)
    }

    final override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.dusk)
        graphics.drawLine(ThemeColors.moss, 5f, Point2(0f, rect.height()), Point2(rect.width(), rect.height()))
    }
}
