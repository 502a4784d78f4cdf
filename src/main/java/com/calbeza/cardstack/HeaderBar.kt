package com.calbeza.cardstack

import android.content.Context
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

class HeaderBar(context: Context) : ValidatedLayout(context) {
    override fun createChildren() {
        // The width follows the app's usable width, as GradientBar's does, and the strip stays a
        // fixed 25 units high at y 47.
        width = App.usableWidth
        height = 25f
        y = 47f
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.umber)
    }
}
