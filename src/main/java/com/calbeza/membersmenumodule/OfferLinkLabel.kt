/*
 * Shows a rounded, bordered label, registered through onChanged with the ipofferlink key for the
 * members menu module. It sizes to its text width plus extra horizontal room.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

internal class OfferLinkLabel(context: Context) : ContextualView(context) {
    override fun createChildren() {
        super.createChildren()
        markTransparent()
        autoSizeToTextWidth = true
        height = 35f
        textFormat = TextStyle(Typeface.DEFAULT_BOLD, 12f, ThemeColors.abyss, Gravity.Center)
        onChanged("ipofferlink", ModuleName.MembersMenuModule)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawRoundRectWithBorder(rect, ThemeColors.pearl, ThemeColors.abyss, 1f,2f)
    }

    override fun onLayoutRequested() {
        // Adds 30 when formatter.width exceeds 100 and 100 otherwise. A formatter width of 60 adds
        // 100, while one of 120 adds 30.
        width += if (formatter.width > 100) 30f else 100f
    }
}
