/*
 * Plain layout that fills its whole area with the khaki theme colour; it adds no children and no
 * layout logic of its own.
 */
package com.calbeza.mainmodule.tabs.mybets

import android.content.Context
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import app.theme.ThemeColors

internal class MyBetsBackground(context: Context): ValidatedLayout(context) {
    final override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.khaki)
    }
}
