/*
 * Fills its whole rect with ivory as a 178 by 17 bar at (10, 15), drawn at alpha 0.05 so it shows
 * only as a faint strip.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout

internal class SkeletonSubtitleBar(context: Context): ValidatedLayout(context){

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.ivory)
    }

    override fun createChildren() {
        x = 10f
        y = 15f
        width = 178f
        height = 17f
        alpha = 0.05f
    }

}
