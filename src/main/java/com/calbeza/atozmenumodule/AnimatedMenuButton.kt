/*
 * Animates a 45 by 45 button holding one star icon: a pulse fades the star in while its scale
 * overshoots and settles, and a toggle squashes or hides it. Both set starIcon properties directly
 * through tween setters and report through the passed callback.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.ScaledPath
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween

internal class AnimatedMenuButton(context: Context) : ValidatedLayout(context) {

    // region Public 

    fun animatePulse(completed: () -> Unit) {
        // Alpha fades 0 to 1 over 0.07 beside the scale sequence, unchained, so completed never
        // waits on it.
        tween(
            from = { 0f },
            to = { 1f },
            duration = 0.07f,
            easing = Easings3.easeOutCubic,
            setter = { value: Float -> starIcon.alpha = value }
        )
        // Scale goes 0.5 to 1.4 over 0.15, then back to 1.0 over 0.07, 0.22 in all; setting both
        // axes restores a scaleX squashed by animateToggle.
        tween(
            from = { 0.5f },
            to = { 1.4f },
            duration = 0.15f,
            easing = Easings3.easeOutCubic,
            setter = { value: Float ->
                starIcon.scaleX = value
                starIcon.scaleY = value
            }
        ).then {
            tween(
                from = { 1.4f },
                to = { 1.0f },
                duration = 0.07f,
                easing = Easings3.easeOutCubic,
                setter = { value: Float ->
                    starIcon.scaleX = value
                    starIcon.scaleY = value
                }
            ).onComplete { completed() }
        }
    }

    fun animateToggle(isOpen: Boolean, completed: () -> Unit) {
        if (isOpen) {
            // Opening shrinks only scaleX, 1 to 0.5, so the star narrows but keeps its height.
            tween(
                from = { 1f },
                to = { 0.5f },
                duration = 0.15f,
                easing = Easings3.easeOutCubic,
                setter = { value: Float -> starIcon.scaleX = value }
            )
            // completed follows this tween, which holds alpha at 0 and ends after 0.1 delay plus
            // 0.1 duration.
            tween(
                from = { 0f },
                to = { 0f },
                duration = 0.1f,
                easing = Easings3.easeOutCubic,
                delay = 0.1f,
                setter = { value: Float -> starIcon.alpha = value }
            ).onComplete { completed() }
        } else {
            // Closing touches only alpha, so scaleX keeps the 0.5 that opening left until
            // animatePulse resets it.
            tween(
                from = { 0f },
                to = { 0f },
                duration = 0.05f,
                easing = Easings3.easeOutCubic,
                delay = 0.1f,
                setter = { value: Float -> starIcon.alpha = value }
            ).onComplete { completed() }
        }
    }

    // endregion

    // region Children 

    override fun createChildren() {
        appendChild(starIcon)

        width = 45f
        height = 45f
        contentDescription = "cls"
    }

    override fun onLayoutRequested() {
        // A 15 by 15 star here covers x 25 to 40 and y 15 to 30 of the button.
        starIcon.x = 25f
        starIcon.y = 15f
    }

    val starIcon: StarIcon = StarIcon(context)

    internal class StarIcon(context: Context) : ValidatedLayout(context) {
        val path: ScaledPath = ScaledPath()

        override fun createChildren() {
            width = 15f
            height = 15f
            alpha = 1f
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillPath(path, ThemeColors.butter, true)
        }

        init {
            // Traces a ten-vertex outline spanning 0 to 15 on both axes and returning to its
            // start; built once, reused on every paint.
            path.moveTo(7.5f, 12.437f)
            path.lineTo(2.864f, 15f)
            path.lineTo(3.75f, 9.571f)
            path.lineTo(0f, 5.727f)
            path.lineTo(5.182f, 4.936f)
            path.lineTo(7.499f, 0f)
            path.lineTo(9.816f, 4.936f)
            path.lineTo(15f, 5.727f)
            path.lineTo(11.251f, 9.571f)
            path.lineTo(12.132f, 15f)
            path.lineTo(7.5f, 12.437f)
        }
    }

    // endregion
}
