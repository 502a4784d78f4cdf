/*
 * Draws a 39-high header bar across the screen width with a dark fill and a 6-wide line along its
 * bottom edge. Five fixed-size MyBetsBackground blocks are laid out in a row at set offsets. The
 * blocks for the stake, potential return and status columns are named for what they sit above.
 */
package com.calbeza.mainmodule.tabs.mybets

import android.content.Context
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Point2
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

class MyBetsHeaderBar(context: Context) : ValidatedLayout(context) {

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.gunmetal)
        graphics.drawLine(ThemeColors.sea, 6f, Point2(0f, rect.height()), Point2(rect.width(), rect.height()))
    }

    override fun createChildren() {

        // Size is fixed here rather than taken from the parent.
        width = App.screenWidth
        height = 39f

        val first =  MyBetsBackground(context)
        // Each block starts 15 after the previous one ends: the first ends at 26 and the second
        // starts at 41, and so on up to status ending at 240.
        first.x = 10f
        first.y = 10f
        first.width = 16f
        first.height = 13f

        val second =  MyBetsBackground(context)
        second.x = 41f
        second.y = 10f
        second.width = 36f
        second.height = 13f

        val stake =  MyBetsBackground(context)
        stake.x = 92f
        stake.y = 10f
        stake.width = 36f
        stake.height = 13f

        val potentialReturn =  MyBetsBackground(context)
        potentialReturn.x = 143f
        potentialReturn.y = 10f
        potentialReturn.width = 36f
        potentialReturn.height = 13f

        val status =  MyBetsBackground(context)
        status.x = 194f
        status.y = 10f
        status.width = 46f
        status.height = 13f

        appendChild(first)
        appendChild(second)
        appendChild(stake)
        appendChild(potentialReturn)
        appendChild(status)
    }

}
