/*
 * Draws a round startup badge (a steel disc holding a pin-shaped icon, a thin bar beneath it and a
 * sweep-gradient ring) and drives all its motion through tween calls. playEntranceAnimation pops
 * the disc in, then fades the icon in with a small hop. startBounceAnimation and fadeInSpin start
 * loops that restart themselves, and their latest tweens are kept in bounceAnimation and
 * spinAnimation. playExitAnimation, playHideAnimation and stopAnimations reach the loops only
 * through those two fields. baseY and bounceHeight are shared by the entrance and bounce code, and
 * each bounce swaps them.
 */
package com.calbeza.startupmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Easings
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.defaultEase
import com.calbeza.gen6.ui.tween

internal class StartupAnimationView(context: Context) : ValidatedLayout(context) {

    private val background = BackgroundView(context)
    private val icon = IconView(context)
    private val bar = ProgressBarView(context)

    /**
     * Resting icon offset; startBounceAnimation swaps it with bounceHeight after every half-cycle,
     * so after an odd number of bounces it holds 20 and a later entrance lands the icon there.
     */
    private var baseY = 23f
    private var bounceHeight = 20f


    /**
     * Each loop restart overwrites these with its newest tween, so finishing or cancelling always
     * targets the one currently running.
     */
    private var bounceAnimation: TweenAnimation? = null
    private var spinAnimation: TweenAnimation? = null

    override fun createChildren() {
        width = 110f
        height = 110f
        appendChild(background)
        appendChild(icon)
        appendChild(bar)

    }

    override fun onCreateChildren() {
        // The ring stays invisible until fadeInSpin fades it in.
        background.alpha = 0f
    }

    override fun onLayoutRequested() {
        ValidatedLayout.alignOps.align(this, icon)
        ValidatedLayout.alignOps.align(this, bar)
        // Set after align so these fixed offsets win; x 37 is roughly (110 - 35) / 2, which
        // centres the 35-wide bar.
        bar.y = 83f
        bar.x = 37f
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillOval(rect, ThemeColors.steel)
    }

    fun playEntranceAnimation() {
        alpha = 1f
        scaleX = 0f
        scaleY = 0f

        // startY equals baseY, so the first icon.y tween below holds the icon still; with height
        // 110 the hop is 10 / 110 * 100, about 9.09 units upward.
        val startY = baseY
        // Bounce offset: 10 units relative to the view height, as a percentage
        val bounce = 10 / height * 100

        icon.y = startY
        icon.alpha = 0f
        bar.alpha = 0f

        tween(
            setter = { v ->
                scaleX = v
                scaleY = v
            },
            from = { 0f }, to = { 1f },
            duration = 0.3f,
            delay = 0.2f
        )

        // Fires once the 0.2 s delay and 0.3 s scale-up are over; the two hop tweens carry 0.1 s
        // and 0.2 s delays so they run back to back after the 0.1 s settle.
        after(0.5f) {
            tween({ icon.alpha = it }, { 0f }, { 1f }, 0.2f, Easings3.easeInOutCubic)
            tween({ icon.y = it }, { startY }, { baseY }, 0.1f, Easings3.easeInOutCubic)
            tween({ icon.y = it }, { baseY }, { baseY - bounce }, 0.1f, Easings3.easeInOutCubic, 0.1f)
            tween({ icon.y = it }, { baseY - bounce }, { baseY }, 0.1f, Easings3.easeInOutCubic, 0.2f)
            tween({ bar.alpha = it }, { 0f }, { 1f }, 0.4f)
        }

    }

    fun playExitAnimation() {
            bounceAnimation?.onComplete {  } //Dont start bounceanimation again
            bounceAnimation?.finish()
            spinAnimation?.cancel()

            tween(
                setter = { v ->
                    scaleX = v.toFloat()
                    scaleY = v.toFloat()
                },
                from = { 1f }, to = { 0f },
                duration = 0.25f,
                easing = Easings3.easeInOutCubic
            )
    }


    fun playHideAnimation() {
        bounceAnimation?.cancel()
        spinAnimation?.cancel()
        // Starting from the ring's current alpha avoids a jump if fadeInSpin is still mid-fade.
        tween({ background.alpha = it }, { background.alpha }, { 0f }, 0.3f)
        icon.playAnimation()
    }

    fun fadeInSpin() {
        tween({ background.alpha = it }, { 0f }, { 1f }, 0.3f)
        startSpin()
    }

    fun startBounceAnimation() {
        // Each half-cycle moves the icon from baseY to bounceHeight, and the swap reverses the
        // direction, e.g. 23 to 20, then 20 to 23, until the tween is cancelled.
        bounceAnimation = tween({ icon.y = it }, { baseY }, { bounceHeight }, 0.5f, Easings.bounceInOut).onComplete {
            val temp = baseY
            baseY = bounceHeight
            bounceHeight = temp
            startBounceAnimation()
        }
    }

    fun stopAnimations() {
        bounceAnimation?.cancel()
        spinAnimation?.cancel()
    }


    private fun startSpin() {
        // Restarts on completion for an endless spin; rotation jumps from 360 back to 0, which
        // looks identical.
        spinAnimation = tween({ background.rotation = it }, { 0f }, { 360f }, 1f, defaultEase).onComplete {
            startSpin()
        }
    }

    class BackgroundView(context: Context) : ValidatedLayout(context) {
        override fun createChildren() {
            width = 110f
            height = 110f
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.drawSweepGradientRing(rect, ThemeColors.iron, ThemeColors.ivory, ThemeColors.steel)
        }
    }

    class IconView(context: Context) : ValidatedLayout(context) {
        /**
         * Kept in fields because paintGraphics reads them; playAnimation changes them and calls
         * invalidateGraphics so the new colours get painted.
         */
        private var fillImage = ThemeColors.olive
        private var innerImage = ThemeColors.steel
        private val cross: CloseIconView = CloseIconView(context)

        override fun createChildren() {
            width = 35f
            height = 51f
            appendChild(cross)
        }

        override fun onLayoutRequested() {
            cross.y = 13f
            ValidatedLayout.alignOps.align(this, cross)
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
           // Draws a pin: a 35-wide round head, an inner dot, and a triangle whose tip reaches y
           // 51, the view's full height.
           graphics.fillOval(ScaledRectF(0f, 0f, 35f, 35f), fillImage)
           graphics.fillOval(ScaledRectF(9f, 10f, 17f, 16f), innerImage)
            graphics.drawPolygon(arrayOf(
                Point2(3f, 27f), Point2(32f, 27f), Point2(18f, 51f)
            ), fillImage)
        }

        fun playAnimation() {
            val colorAnimation = tween({
                fillImage = ArgbColor.interpolate(ThemeColors.olive, ThemeColors.dove, it)
                innerImage = ArgbColor.interpolate(ThemeColors.steel, ThemeColors.dove, it)
                invalidateGraphics()
            }, { 1f }, { 0f })

            val crossAnimation = tween({ v ->
                cross.alpha = v
            }, { 0f }, { 1f })

            AnimationGroup(duration = 0.2f, animations = arrayOf(colorAnimation, crossAnimation))

            // Squashes the icon horizontally to nothing over 0.15 s and back again, a 0.3 s flip.
            tween({ scaleX = it }, { 1f }, { 0f }, 0.15f).then {
                tween({ scaleX = it }, { 0f }, { 1f }, 0.15f)
            }
        }
    }

    class CloseIconView(context: Context) : ValidatedLayout(context) {
        override fun createChildren() {
            // Hidden until IconView.playAnimation fades it in.
            alpha = 0f
            width = 11f
            height = 11f
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            // Two 2-wide diagonals, inset by 1, form an X inside the 11 by 11 box.
            graphics.drawLine(ThemeColors.ivory, 2f, Point2(1f, 1f), Point2(10f, 10f))
            graphics.drawLine(ThemeColors.ivory, 2f, Point2(10f, 1f), Point2(1f, 10f))
        }
    }

    class ProgressBarView(context: Context) : ValidatedLayout(context) {
        override fun createChildren() {
            width = 35f
            height = 3f
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            // A 35 by 3 oval reads as a thin rounded bar.
            graphics.fillOval(rect, ThemeColors.graphite)
        }
    }
}
