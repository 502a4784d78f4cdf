/*
 * Shows a row of four passcode dots with a centred text label beneath them, and counts down
 * remaining attempts from three. Callers darken one dot at a time with markDotFailed and lighten
 * one with resetDot. recordFailedAttempt changes the label text, lightens every dot and requests a
 * new layout pass.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.ModuleName

class AttemptsIndicator(context: Context) : ValidatedLayout(context) {

    private val attemptsLabel = ContextualView(context).apply {
        autoSizeToTextHeight = true
        autoSizeToTextWidth = true
        textFormat = TextStyle(Typeface.DEFAULT, 11f, ThemeColors.cinder, Gravity.Center)
    }

    private val attemptDots: MutableList<PasscodeDotView> = mutableListOf()
    private var attemptsLeft = 3

    override fun createChildren() {
        height = 38f
        repeat(4) {
            val dot = PasscodeDotView(context).apply { setLightSkin() }
            appendChild(dot)
            attemptDots += dot
        }
        appendChild(attemptsLabel)
    }

    override fun onLayoutRequested() {
        // Dots are 22 apart, so with a width of 200 they sit at x 63, 85, 107 and 129.
        var startX = width / 2f - 37f
        attemptDots.forEach { dot ->
            dot.x = startX
            dot.y = 0f
            startX += 22f
        }
        attemptsLabel.x = width / 2f - attemptsLabel.formatter.width / 2
        attemptsLabel.y = 24f
    }

    /**
     * index must be 0 to 3, since there are four dots; any other value throws from the list
     * lookup.
     */
    fun resetDot(index: Int) {
        attemptDots[index].setLightSkin()
    }

    fun recordFailedAttempt() {
        attemptsLeft--
        val key = if (attemptsLeft == 2) "twoattemptsremaining" else "oneattemptremaining"
        attemptsLabel.onChanged(key, ModuleName.LoginModule)
        attemptDots.forEach { it.setLightSkin() }
        // The label is re-centred on its new text width in the next layout pass.
        markLayoutDirty()
    }

    fun markDotFailed(index: Int) {
        attemptDots[index].setDarkSkin()
    }

    companion object {
        private const val ONE_ATTEMPT_KEY = "oneattemptremaining"
        private const val TWO_ATTEMPTS_KEY = "twoattemptsremaining"
    }
}
