/*
 * Separator layout whose only drawing fills its whole rect with ThemeColors.tan; its size comes
 * from the layout that holds it.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout

internal class SeparatorView(context: Context) : ValidatedLayout(context) {

    override fun paintGraphics(rect: ScaledRectF, shapes: ShapeRenderer) {
        shapes.fillRect(rect, ThemeColors.tan)
    }

}
