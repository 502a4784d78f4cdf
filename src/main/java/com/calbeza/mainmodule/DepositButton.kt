/*
 * A full-width button, 45 high, on a transparent base, with a rounded, bordered background drawn
 * in two theme colors and a secondary-caption label tied to the "deposit" key of the main module.
 */
package com.calbeza.mainmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.util.ModuleName

/**
 * A button showing the deposit label
 */
internal class DepositButton(context: Context) : ContextualView(context) {

    /**
     * Draws the button background
     */
    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawRoundRectWithBorder(rect,ThemeColors.steel ,ThemeColors.plum,1f,2f)
    }

    override fun createChildren() {
        // The base setup runs first, then this button's own look and size are applied.
        super.createChildren()

        markTransparent()
        onChanged("deposit", ModuleName.MainModule)
        textFormat = TextStyles.secondaryCaption
        percentWidth = 1f
        height = 45f
    }
}
