/*
 * Older header variant: an iron-coloured bar with one regular-weight, left-aligned label that is
 * given "mybets" through onChanged and sizes to both its text width and its text height. Its App
 * observer places the bar and the label at fixed offsets below the top inset. onResize sets height
 * to the given value plus 80.
 */
package com.calbeza.mainmodule.tabs.legacy

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.util.ModuleName
import com.calbeza.mainmodule.tabs.BaseTab
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

open class LegacyHeaderTab(context: Context): BaseTab(context) {

    val headerText = ContextualView(context)

    final override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.iron)
    }

    override fun createChildren() {
        with(headerText) {
            textFormat = TextStyle(Typeface.DEFAULT, 22f, ThemeColors.ivory, Gravity.Left)
            paddingLeft = 10f
            onChanged("mybets", ModuleName.MainModule)
            autoSizeToTextWidth = true
            autoSizeToTextHeight = true
            this@LegacyHeaderTab.appendChild(this)
        }

        // With a top inset of 24, this gives height 107 and label y 58.
        App.addObserver(this) {
            height = it.topInset + 83f
            headerText.y = it.topInset + 34f
        }
    }

    /**
     * As in HeaderTab, this sets height from newHeight, so repeated calls don't add up.
     */
    final override fun onResize(newHeight: Float) {
        height = newHeight + 80f
        markLayoutDirty()
    }

}
