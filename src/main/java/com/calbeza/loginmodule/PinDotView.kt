/*
 * Lets a PIN indicator switch between two drawing functions by assigning a reference to skin. Each
 * drawing function draws a bordered circle with width 1 in the view's rect. PinEntryView starts
 * every dot active and resets them all through showActive.
 */
package com.calbeza.loginmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.SkinnedView

/**
 * Circular indicator dot for PIN entry
 * Drawn outlined when active and filled when inactive
 */
internal class PinDotView(context: Context) : SkinnedView(context) {

    override fun createChildren() {
        markTransparent()
    }

    fun showActive() {
        skin = ActiveSkin::draw
    }

    fun showInactive() {
        skin = InactiveSkin::draw
    }

    /**
     * The skin objects hold no state, so every dot can share the same two draw functions.
     */
    private object ActiveSkin {
        fun draw(rect: ScaledRectF, graphics: ShapeRenderer) {
            // The copper colour with a transparent first colour gives the outlined look.
            // InactiveSkin swaps which of the two colours is transparent.
            graphics.drawBorderedCircle(rect, ThemeColors.transparent, ThemeColors.copper, 1f)
        }
    }

    private object InactiveSkin {
        fun draw(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.drawBorderedCircle(rect, ThemeColors.cinder, ThemeColors.transparent, 1f)
        }
    }
}
