/*
 * Shows the My Bets unavailable message: a bold, centred, 18-size text on the theme background.
 * The text is set through the mybetscurrentlyunavailable key and placed 117 down at the view's
 * full width.
 */
package com.calbeza.mainmodule.tabs.mybets

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

class MyBetsUnavailableView(context: Context) : MyBetsBaseView(context) {

    private val messageView = AttributedTextView(context)



    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.background)
    }

    override fun createChildren() {
        // Keeps the parent's layout from positioning this view.
        includeInLayout = false

        messageView.textFormat = textFormat
        messageView.onChanged("mybetscurrentlyunavailable", ModuleName.MainModule)
        // Height follows the text, so only y and width are set on layout.
        messageView.autoSizeToTextHeight = true
        appendChild(messageView)
    }

    override fun onLayoutRequested() {
        messageView.y = 117f
        messageView.width = width
    }

    companion object {
        /**
         * Shared by every instance.
         */
        val textFormat = TextStyle(Typeface.DEFAULT_BOLD, 18f, ThemeColors.ash, Gravity.Center)


    }
}
