/*
 * Lays out a 310 by 100 ivory panel holding four 11-unit PIN dots and a peach message label.
 * createChildren builds the dots, appends them and records them in pinDots in creation order.
 * activateAllDots puts every recorded dot back on its active skin.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout

/**
 * PIN entry view with 4 circular indicators and a message label
 */
internal class PinEntryView(context: Context) : ValidatedLayout(context) {
    /**
     * This list is filled only by createChildren, so it stays empty until then and activateAllDots
     * has nothing to reset. Each call to createChildren adds four more dots.
     */
    val pinDots = mutableListOf<PinDotView>()

    val messageLabel = ContextualView(context).apply {
        textFormat = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 12f,
            color = ThemeColors.peach,
            alignment = Gravity.Center
        )
    }

    override fun createChildren() {
        width = 310f
        height = 100f

        val dotSize = 11f
        // Every dot starts active, so a new view shows four outlined dots.
        repeat(4) {
            val dot = PinDotView(context).apply {
                showActive()
                width = dotSize
                height = dotSize
            }

            appendChild(dot)
            pinDots.add(dot)
        }

        // The += moves the label 25 down from its current y instead of setting y outright. The
        // label is then 40 high and as wide as the panel.
        messageLabel.y += 25f
        messageLabel.height = 40f
        messageLabel.width = 310f

        appendChild(messageLabel)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.ivory)
    }

    fun activateAllDots() {
        pinDots.forEach { it.showActive() }
    }
}
