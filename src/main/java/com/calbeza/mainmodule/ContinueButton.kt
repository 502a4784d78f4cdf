/*
 * Draws a full-width button 45 units tall as a plum rounded rectangle with a plum border, and
 * calls onChanged with the "continue" key under MainModule.
 */
package com.calbeza.mainmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.util.ModuleName

class ContinueButton(context: Context) : ContextualView(context) {

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // Fill and border share one colour, so no edge shows in a different shade.
        graphics.drawRoundRectWithBorder(rect, ThemeColors.plum, ThemeColors.plum, 1f, 2f)
    }

    override fun createChildren() {
        super.createChildren()
        onChanged("continue", ModuleName.MainModule)
        textFormat = TextStyles.boldCaption
        percentWidth = 1f
        height = 45f
        contentDescription = "cnb"
    }
}
