/*
 * Fixed-size rounded button whose centred "ok" label comes from the module's translations, and
 * whose tap is forwarded to a DismissListener.
 */
package com.calbeza.geocomplymodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

internal class GeoComplyOkButton(context: Context) : ValidatedLayout(context) {
    val label: ContextualView = ContextualView(context)
    /**
     * Set by GeoComplyPanel to itself; while null, a tap does nothing.
     */
    var dismissListener: DismissListener? = null
    /**
     * Uses safe-call, so a tap before the listener is set is ignored.
     */
    override var tapHandler: ((TapEvent) -> Unit)? = { dismissListener?.dismiss() }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.storm, 2f)
    }

    override fun createChildren() {
        markTransparent()
        height = 50f
        // 305 wide inside the 325-wide panel leaves 10 on each side.
        width = 305f

        with(label) {
            autoSizeToTextWidth = true
            autoSizeToTextHeight = true
            textFormat = GeoComplyOkButton.textFormat
            // The label text is looked up from the "ok" key for this module rather than passed as
            // a literal.
            onChanged("ok", ModuleName.GeoComplyModule)
        }
        appendChild(label)

        setContentDescription("gdpb")
    }

    /**
     * Centres the label from its measured size: with height 50 and label height 18, y = 16; with
     * width 305 and label width 25, x = 140.
     */
    override fun onLayoutRequested() {
        label.setY((height - label.formatter.height) / 2)
        label.setX((width - label.formatter.width) / 2)
    }

    /**
     * Shared by all buttons, so changing it restyles every instance.
     */
    companion object {
        val textFormat = TextStyle(
            Typeface.DEFAULT,
            15f,
            ThemeColors.smoke,
            Gravity.Center,
            TextTruncation.WrapWord
        )
    }
}
