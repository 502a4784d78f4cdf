/*
 * Shows a transparent, rounded button filled in textColor, with a bold label centred over it. A
 * tap is forwarded to the listener's onNextTapped. With no listener set, a tap does nothing.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TextFormat
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.ModuleName

internal class NextButtonView(context: Context): ValidatedLayout(context) {
    var listener: OnNextListener? = null

    var textColor: ArgbColor = ThemeColors.wine
        set(value) {
            // Equal values return early, so a redraw happens only when the colour actually
            // changes.
            if (field == value) return
            field = value
            invalidateGraphics()
        }

    private val label = ContextualView(context).apply {
        autoSizeToTextHeight = true
        autoSizeToTextWidth = true
        textFormat = TextFormat(Typeface.DEFAULT_BOLD, 15f, ThemeColors.smoke, Gravity.Center)
        onChanged(NEXT_LABEL, ModuleName.LoginModule)
    }


    override fun createChildren() {
        markTransparent()
        contentDescription = "psnb"

        appendChild(label)
    }

    override fun onLayoutRequested() {
        label.y = (height - label.formatter.height)/2f
        // With a width of 100 and a label 40 wide, x = 30. y is centred the same way.
        label.x = (width - label.formatter.width)/2f
    }


    override var tapHandler: ((TapEvent) -> Unit)? = {
        listener?.onNextTapped()
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // The fill uses textColor, not the colour in the label's own text format.
        graphics.fillRoundRect(rect, textColor, 2f)
    }

    companion object {
        private const val NEXT_LABEL = "next"
    }
}
