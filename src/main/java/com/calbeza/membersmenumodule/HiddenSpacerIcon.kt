/*
 * A 7 by 7 tan dot that starts out hidden and excluded from layout, so it neither draws nor takes
 * up room until those flags change.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ValidatedLayout
import app.theme.ThemeColors

internal class HiddenSpacerIcon(context: Context) : ValidatedLayout(context) {

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillOval(rect, ThemeColors.tan)
    }

    override fun createChildren() {
        width = 7f
        height = 7f
        // Both flags are cleared together, because hiding alone would still leave the dot's space
        // reserved in the parent.
        visible = false
        includeInLayout = false
    }
}
