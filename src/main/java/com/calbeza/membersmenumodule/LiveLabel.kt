/*
 * Small label with a dark rounded background that sizes itself to its text and calls onChanged
 * with "live" for the members menu module before the base children are created.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

internal class LiveLabel(context: Context) : ContextualView(context) {

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.espresso, 2f)
    }

    override fun createChildren() {
        markTransparent()

        height = 15f
        autoSizeToTextWidth = true

        textFormat = LabelFormats.textFormat

        onChanged("live", ModuleName.MembersMenuModule)

        super.createChildren()
    }

    override fun onLayoutRequested() {
        // Adds 5 to the formatted text width, e.g. 40 becomes 45, so the rounded fill extends past
        // the text.
        width = formatter.width + 5f
    }
}
