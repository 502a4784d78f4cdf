package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.defaultEase
import com.calbeza.gen6.ui.tween
import kotlin.math.PI
import app.theme.ThemeColors

/**
 * Both this view and its arrow are 44 by 44. The arrow is drawn on top of the zinc slice.
 */
internal class ArrowSpinner(context: Context) : ValidatedLayout(context) {

    private val arrow = ArrowIcon(context)

    class ArrowIcon(context: Context) : ValidatedLayout(context) {
        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.drawPieSlice(rect, ThemeColors.cinder, 270f, 0f)
        }

        override fun createChildren() {
            markTransparent()
            width = 44f
            height = 44f
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawPieSlice(rect, ThemeColors.zinc, 270f, 360f)
    }

    override fun createChildren() {
        markTransparent()
        width = 44f
        height = 44f
        appendChild(arrow)

        // The animation starts as soon as the children are created. It never stops by itself,
        // because each cycle's completion starts the next one.
        createAnimation()
    }

    /**
     * This is reassigned every time a cycle restarts.
     */
    var animation: TweenAnimation? = null

    // Turns the arrow from 0 to π, then from π to 2π (in degrees, as rotation takes them), and starts over.
    private fun createAnimation() {

        animation = tween({ value -> arrow.rotation = Math.toDegrees(value.toDouble()).toFloat() }, { 0f }, { PI.toFloat() }, duration = 0.5f, easing = defaultEase)
            .then {
                // The second half starts at π, so there is no jump in the middle of a cycle. The
                // restart goes back to 0, the same angle as 2π.
                tween({ value -> arrow.rotation = Math.toDegrees(value.toDouble()).toFloat() }, { PI.toFloat() }, { PI.toFloat() * 2f }, duration = 0.5f)
                    .onComplete { createAnimation() }
            }

    }
}
