/*
 * Runs an animated login button built from three children: a moss dimmer, an inset colour fill and
 * a "login" label. A tap fades the dimmer in and fades the fill toward tan. When stateSource
 * reports active, the tap also starts a two-second dimmer rotation and latches completed. Every
 * finished rotation calls runExpandAnimation, which starts the rotation again until markExpanded
 * has been called. After that it stretches the dimmer and appends a CheckmarkView. reset cancels
 * the stored animations, removes the tick, clears both flags and fades the fill toward forest.
 */
package com.calbeza.loginmodule

import android.content.Context
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.QuartEasings
import com.calbeza.gen6.ui.RoundedOutlineProvider
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.defaultEase
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.Haptics
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

class LoginTransitionView(context: Context) : ValidatedLayout(context) {

    private val labelView = ContextualView(context)

    /**
     * A 16 by 12 tick that clips its own outline and grows the clip's right edge from 0 to its
     * width over 0.5 seconds, so the two strokes appear left to right. A success haptic fires 0.2
     * seconds after it is created.
     */
    class CheckmarkView(context: Context) : ValidatedLayout(context) {
        override fun createChildren() {
            width = 16f
            height = 12f
            markTransparent()

            outline.right = 0f
            outline.height = height
            clipOutline = outline

            // Reveal the tick from left to right
            tween(
                { outline.right = it; outlineProvider = outline }, { 0f }, { width }, 0.5f, Easings3.easeOutCubic,
            )

            after(0.2f) {
                Haptics.success(this)
            }
        }

        private val outline = RoundedOutlineProvider()

        // The middle two points are equal, so the two strokes meet at (5, 11.5).
        private val points = arrayOf(
            Point2(0f, 6f),
            Point2(5f, 11.5f),
            Point2(5f, 11.5f),
            Point2(16f, 0f)
        )

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.drawLine(ThemeColors.graphite, 1f, points[0], points[1])
            graphics.drawLine(ThemeColors.graphite, 1f, points[2], points[3])
        }
    }

    class DimmerView(context: Context) : ValidatedLayout(context) {
        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(rect, ThemeColors.moss)
        }

        /**
         * Restores rotation 0 and alpha 0 so each tap's fade and spin start from a known state.
         */
        fun resetAndSize(width: Float, height: Float) {
            rotation = 0f
            alpha = 0f
            visible = true

            x = 0f
            y = 0f
            this.width = width
            this.height = height
        }
    }

    private val dimmer = DimmerView(context)

    class ColorFadeView(context: Context) : ValidatedLayout(context) {
        override fun createChildren() {
            markTransparent()
        }

        var drawingRect = ScaledRectF(1f, 1f, 0f, 0f)

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            // The bounds are recomputed on every paint so the fill follows size changes.
            drawingRect.setBounds(1f, 1f, width - 2f, height - 2f)
            graphics.fillRect(drawingRect, currentColor)
        }

        var currentColor = ThemeColors.forest
        var targetColor = ThemeColors.tan
    }

    private val colorView = ColorFadeView(context)

    var stateSource: ActiveStateSource? = null

    private var tickView: CheckmarkView? = null

    /**
     * Once true, taps are ignored until reset.
     */
    private var completed: Boolean = false
    /**
     * Set only by markExpanded and cleared by reset; it decides whether a finished rotation loops
     * or expands.
     */
    private var expanded: Boolean = false

    private var rotationAnimation: TweenAnimation? = null
    private var colorAnimation: TweenAnimation? = null

    private fun runExpandAnimation() {
        if (!expanded) {
            startRotation()
            return
        }

        colorView.targetColor = ThemeColors.forest

        // The dimmer is moved to the origin before growing, so it covers the view from its
        // top-left.
        dimmer.x =0f
        dimmer.y = 0f

        // Widen the dimmer to the full width, then grow its height before showing the tick
        tween({ dimmer.width = it }, { dimmer.width }, { width }, 0.1f, defaultEase).then {
            tween({ dimmer.height = it }, { dimmer.height }, { height * 2f }, 0.1f, defaultEase)
        }.onComplete {
            // Marking layout dirty lets onLayoutRequested align the new tick and set its x.
            tickView = CheckmarkView(context).also { appendChild(it) }
            markLayoutDirty()
        }
    }

    private fun startColorFade() {
        // Colours are captured at start; cancelling a running fade and starting another blends
        // from whatever currentColor had reached.
        val fromColor = colorView.currentColor
        val toColor = colorView.targetColor

        colorAnimation?.cancel()
        // The interpolation parameter runs from 1 to 0 over 0.2 seconds.
        colorAnimation = tween({
            colorView.currentColor = ArgbColor.interpolate(fromColor, toColor, it)
            colorView.invalidateGraphics()
        }, { 1f }, { 0f }, 0.2f, QuartEasings.quartInOut)
    }

    fun handleTap() {
        if (completed) return

        // Runs before the stateSource check, so an inactive tap still shows the dimmer and fade
        // and does not set completed, allowing repeated taps.
        dimmer.resetAndSize(width, height)

        tween({ dimmer.alpha = it }, { 0f }, { 1f }, 0.2f, QuartEasings.quartInOut)

        colorView.targetColor = ThemeColors.tan

        // Without an active source only the colour fade runs
        if (stateSource?.isActive != true) {
            startColorFade()
            return
        }

        markLayoutDirty()
        startColorFade()

        startRotation()

        completed = true
    }

    fun markExpanded() {
        expanded = true
    }

    private fun startRotation() {
        // Stored so reset can cancel it; its completion drives the loop through
        // runExpandAnimation.
        rotationAnimation = tween({ dimmer.rotation = it }, { 0f }, { 360f }, 2f, defaultEase).onComplete {
            runExpandAnimation()
        }
    }

    override fun onLayoutRequested() {
        labelView.width = width
        labelView.height = height

        colorView.width = width
        colorView.height = height

        // Before expansion the dimmer is half size; e.g. in a 200 by 40 view it is 100 by 20 at
        // (100, 10) with pivot (0, 20).
        if (!expanded) {
            dimmer.pivotX = 0f
            dimmer.pivotY = height / 2f

            dimmer.width = width / 2f
            dimmer.height = height / 2f

            dimmer.x = width / 2f
            dimmer.y = dimmer.height / 2f
        }

        ValidatedLayout.alignOps.align(this, labelView)
        tickView?.let { ValidatedLayout.alignOps.align(this, it) }

        // Places the tick 7 units past half of width plus label text width; e.g. 200 and 80 give x
        // = 147.
        tickView?.x = (width + labelView.formatter.width) / 2f + 7f
    }

    fun reset() {
        rotationAnimation?.cancel()
        colorAnimation?.cancel()

        dimmer.visible = false
        // The tick is detached so the next expansion appends a fresh one and replays its reveal
        // and haptic.
        tickView?.detach()
        tickView = null

        completed = false
        expanded = false

        colorView.targetColor = ThemeColors.forest
        startColorFade()

        markLayoutDirty()
    }

    override fun createChildren() {
        dimmer.visible = false
        appendChild(dimmer)

        appendChild(colorView)

        labelView.textFormat = LoginTextStyles.titleFormat
        appendChild(labelView)
        // The label text is set through onChanged with the key "login" under the login module.
        labelView.onChanged("login", ModuleName.LoginModule)

        tapHandler = {
            handleTap()
        }
    }
}
