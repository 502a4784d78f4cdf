/*
 * Animated on/off switch: a thumb child slides between x 3 and x 18 while the colour of the
 * rounded track blends to a new one. animateOn and animateOff set the state, then start a
 * 0.2-second thumb tween and a 0.4-second colour tween. Neither runs while animating is set, and
 * only the colour tween's completion clears it. setOnImmediately jumps to the on position with no
 * animation.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.QuartEasings
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.Haptics
import app.theme.ThemeColors

class ToggleSwitch(context: Context) : ValidatedLayout(context) {

    /**
     * Only the colour tween is kept, so it can be cancelled when a new one starts; the thumb
     * tweens are not held.
     */
    private var animation: TweenAnimation? = null
    private var trackColor = ThemeColors.taupe
    private var nextTrackColor = ThemeColors.forest
    private var on: Boolean = false
    private val thumb = ToggleSwitchThumb(context)
    private var animating: Boolean = false

    override fun createChildren() {
        markTransparent()
        width = 41f
        height = 25f
        appendChild(thumb)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, trackColor, 20f)
    }

    /**
     * This does not touch animating or cancel a running tween, and it sets its own track colours
     * rather than the animated pair.
     */
    fun setOnImmediately() {
        setSwitchStateToggledOn(true)
        thumb.on = true
        thumb.x = 18f
        trackColor = ThemeColors.tan
        nextTrackColor = ThemeColors.taupe
        invalidateGraphics()
    }

    private fun setSwitchStateToggledOn(value: Boolean) {
        on = value
        thumb.on = value
    }

    private fun animateTrackColor() {

        // The endpoints are captured before the swap below because the tween callback runs after
        // this method has returned.
        val m = trackColor
        val n = nextTrackColor

        animation?.cancel()
        animation = tween(
            { k ->
                trackColor = ArgbColor.interpolate(m, n, k)
                invalidateGraphics()
            },
            from = { 1f },
            to = { 0f },
            duration = 0.4f,
            easing = QuartEasings.quartInOut
        ).onComplete { animating = false }

        // Swap the colours so the next toggle animates the other way.
        val k = trackColor
        // The tween callback writes over trackColor, so this swapped value lasts only until then;
        // nextTrackColor keeps the colour for the next toggle.
        trackColor = nextTrackColor
        nextTrackColor = k
    }

    fun animateOff() {

        if (on && !animating) {
            Haptics.selection(this)
            animating = true
            setSwitchStateToggledOn(false)

            tween(
                { value -> thumb.x = value },
                from = { 18f },
                to = { 3f },
                duration = 0.2f
            )

            animateTrackColor()
        }
    }

    fun animateOn() {
        if (!on && !animating) {
            Haptics.selection(this)
            animating = true
            setSwitchStateToggledOn(true)

            tween(
                { value -> thumb.x = value },
                from = { 3f },
                to = { 18f },
                duration = 0.2f
            )

            animateTrackColor()
        }
    }
}
