/*
 * Paints a full-width header band and fixes its own size and position when children are created;
 * it adds no child views.
 */
package com.calbeza.mainmodule.tabs.mybets

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.sportsbook.App

/**
 * Content area header (MyBets).
 * @param context The field context.
 */
internal class MyBetsHeaderView(context: Context): ValidatedLayout(context) {
    /** @inheritDoc */
    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.dusk)
        // The line runs from (0, height) to (width, height), tracing the bottom edge.
        graphics.drawLine(ThemeColors.azure, 2f, Point2(0f, rect.height()), Point2(rect.width(), rect.height()))
    }

    /** @inheritDoc */
    override fun createChildren() {
        width = App.screenWidth
        height = 56f
        y = 38f
    }
}
