/*
 * A 58-high header button whose only child is a HeaderButton set up with "join" and the header
 * module name. The child is styled bold, 12pt, khaki and centred. It is drawn as a rounded outline
 * in gravel over a transparent fill.
 */
package com.calbeza.headermodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.util.ModuleName

class HeaderJoinButton(context: Context) : LayoutContainer(context) {
    private val popup = HeaderButton(context)

    override fun createChildren() {
        height = 58f
        width = 24f

        // The label is centred vertically, and the button grows to the label's width.
        layout = horizontalLayout(centerVertically = true)

        // The HeaderButton is configured before it is appended, so its text style is already set
        // when it joins the layout.
        popup.onChanged("join", ModuleName.HeaderModule)
        popup.textFormat = TextStyle(typeface = Typeface.DEFAULT_BOLD, fontSize = 12f, color = ThemeColors.khaki, alignment = Gravity.Center)
        appendChild(popup)

        markTransparent()
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // Only the outline is visible because the fill colour is transparent.
        graphics.drawRoundRectWithBorder(rect, ThemeColors.transparent, ThemeColors.gravel, 1.0f, 3.0f)
    }
}
