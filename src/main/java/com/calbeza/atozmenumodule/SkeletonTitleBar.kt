/*
 * Fills its whole rect with fern as a 150 by 20 bar at (10, 14) at alpha 0.1; WebViewCard appends
 * a fresh one as its first skeleton child.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout

internal class SkeletonTitleBar(context: Context): ValidatedLayout(context){

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.fern)
    }

    override fun createChildren() {
        width = 150f
        height = 20f
        x = 10f
        y = 14f
        alpha = 0.1f
    }

}
