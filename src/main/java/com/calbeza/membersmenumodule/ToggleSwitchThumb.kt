/*
 * Draws a 21-unit ivory circle that holds a ShadowBadge knob. Setting on animates the knob between
 * two offsets with a pair of 0.2-duration tweens, one for each axis.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween

class ToggleSwitchThumb(context: Context) : ValidatedLayout(context) {

    private val knob = ShadowBadge(context)
    var on = false
        set(value) {
            field = value
            // The off position is (2, -2), matching the start set in createChildren, and the on
            // position is (-2, 2).
            tween({ knob.x = it }, { knob.x }, { if (on) -2f else 2f }, 0.2f)
            tween({ knob.y = it }, { knob.y }, { if (on) 2f else -2f }, 0.2f)
        }

    override fun createChildren() {
        // The knob's offsets push it past the circle's edges, so clipping is turned off to keep it
        // visible.
        clipsToBounds = false
        markTransparent()
        width = 21f
        height = width
        x = 3f
        y = 2f

        appendChild(knob)
        knob.x = 2f
        knob.y = -2f
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillOval(rect, ThemeColors.ivory)
    }
}
