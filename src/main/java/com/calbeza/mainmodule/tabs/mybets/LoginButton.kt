/*
 * Draws a fixed 180 by 35 outlined button with a centred bold label and reports taps to an
 * optional TapDelegate. createChildren styles and appends the label, and onLayoutRequested fixes
 * the size and centres the label. updateFrame recomputes the outline rectangle from the current
 * size, and paintGraphics then draws that rectangle. A tap calls delegate.onLoginTapped and does
 * nothing while delegate is null.
 */
package com.calbeza.mainmodule.tabs.mybets

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

class LoginButton(context: Context): ValidatedLayout(context) {

    private val labelText = ContextualView(context)
    private val bounds = ScaledRectF()
    var delegate: TapDelegate? = null

    private companion object {
        val BUTTON_TEXT_STYLE = TextStyle(Typeface.DEFAULT_BOLD, 16f, ThemeColors.night, Gravity.Center)
    }

    final override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawRoundRectWithBorder(bounds, ThemeColors.transparent, ThemeColors.night, 1f, 2f)
    }

    final override fun createChildren() {
        with(labelText) {
            textFormat = BUTTON_TEXT_STYLE
            onChanged("login", ModuleName.MainModule)
            autoSizeToTextHeight = true
            this@LoginButton.appendChild(this)
        }
    }

    final override fun updateFrame() {
        super.updateFrame()
        // The rectangle stops 1 above the bottom edge; at height 35 it spans y 0 to 34.
        bounds.setBounds(0f, 0f, width, height - 1f)
    }

    final override fun onLayoutRequested() {
        height = 35f
        width = 180f
        labelText.width = width
        // Centre the label vertically inside the button.
        labelText.y = (height - labelText.formatter.height) / 2
    }

    override var tapHandler: ((TapEvent) -> Unit)? = {
        delegate?.onLoginTapped()
    }
}
