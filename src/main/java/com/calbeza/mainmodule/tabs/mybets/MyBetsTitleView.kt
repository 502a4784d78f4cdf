/*
 * Fixed 335 by 45 umber block at x 20, y 66; MyBetsPanel appends it and then passes it to
 * alignOps.align.
 */
package com.calbeza.mainmodule.tabs.mybets

import android.content.Context
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import app.theme.ThemeColors

internal class MyBetsTitleView(context: Context): ValidatedLayout(context) {

    final override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.umber)
    }

    final override fun createChildren() {
        width = 335f
        height = 45f
        x = 20f
        y = 66f
    }
}
