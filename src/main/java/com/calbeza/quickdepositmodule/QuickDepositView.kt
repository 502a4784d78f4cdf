/*
 * Runs a deposit button whose tap animates a border spinning behind a background inset by one
 * unit, then shows a tick and tells the delegate. A tap starts the spin only when the delegate
 * allows a deposit and sets inProgress to block further taps. Each two-second spin ends in
 * showTickAnimation, which spins again until markRevealed has been called, then grows the border,
 * adds the tick and calls onDeposit a second later. finishProgress runs reset, which cancels
 * animations, removes the tick and returns the background to forest, and then accepts taps again.
 */
package com.calbeza.quickdepositmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.QuartEasings
import com.calbeza.gen6.ui.RoundedOutlineProvider
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.defaultEase
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.Haptics
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.ui.Point2

internal open class QuickDepositView(context: Context, var delegate: DepositActions) : ValidatedLayout(context) {
    /**
     * Setting a value requests both child recreation and layout, so onCreateChildren rebuilds the
     * label text.
     */
    var depositValue : String = ""
        set(value) {
            field = value
            markNeedsCreate()
            markLayoutDirty()
        }

    var label = ContextualView(context)
    var background = BackgroundView(context)
    var border = BorderView(context)

    private var colorAnimation : TweenAnimation? = null
    private var revealed : Boolean = false
    internal var inProgress : Boolean = false

    private var spinAnimation: TweenAnimation? = null

    /**
     * When the delegate refuses, only the border fade and the tan colour change run, and no
     * progress state is entered.
     */
    override var tapHandler: ((TapEvent) -> Unit)? = {
        if (!inProgress) {
            border.resetLayout(width, height)
            tween({ border.alpha = it }, { 0f }, { 1f }, 0.2f, QuartEasings.quartInOut)
            background.targetColor = ThemeColors.tan
            if (!delegate.canDeposit()) {
                animateBackgroundColor()
            }
            else {
                // resetLayout has just made the border full size; this layout pass shrinks it back
                // to the half-size spinning bar while revealed is false.
                markLayoutDirty()
                animateBackgroundColor()
                startSpin()
                inProgress = true
            }
        }
    }

    fun finishProgress() {
        reset()
        inProgress = false
    }

    fun markRevealed() {
        revealed = true
    }

    private var tickView: TickView? = null

    private fun showTickAnimation() {
        // Without a reveal the spin simply repeats, so progress keeps looping until markRevealed
        // is called.
        if(!revealed) {
            startSpin()
        }
        else{
            background.targetColor = ThemeColors.forest
            border.x = 0f
            border.y = 0f
            // The border first widens to the full width and then grows to twice the height, from
            // the origin, so it fills the rim behind the background.
            tween({ border.width = it }, { border.width }, { width }, 0.1f, defaultEase).then {
                tween({ border.height = it }, { border.height }, { height * 2 }, 0.1f, defaultEase)
            }.onComplete {
                val tickView = TickView(context)
                appendChild(tickView)
                this.tickView = tickView
                markLayoutDirty()
                scheduleRefresh()
                // revealed is cleared after onDeposit, so the next layout pass returns the border
                // to its half-size spinning shape.
                after(1f) {
                    delegate.onDeposit()
                    revealed = false
                }
            }

        }

    }

    private fun scheduleRefresh() {
        // Plays the success haptic 0.2 seconds after the tick is added.
        after (0.2f) {
            Haptics.success(this)        }
    }

    /**
     * Safe to call with no animation or tick present, because each step checks for null or just
     * overwrites state.
     */
    fun reset() {
        spinAnimation?.cancel()
        colorAnimation?.cancel()
        border.visible = false
        tickView?.detach()
        tickView = null
        revealed = false
        background.targetColor = ThemeColors.forest
        animateBackgroundColor()
        markLayoutDirty()
    }

    /**
     * The callback chain makes each finished spin call showTickAnimation.
     */
    private fun startSpin() {
        spinAnimation = tween({ border.rotation = it }, { 0f }, { 360f }, 2f, defaultEase).onComplete {
            showTickAnimation()
        }
    }

    override fun onCreateChildren() {
        if (depositValue.isNotEmpty()) {
            label.onChangedWithTransform("deposit", ModuleName.QuickDepositModule) { key ->
                "$key $depositValue"
            }
            border.visible = false
            // The colour is animated only when the target is not already forest, so repeated
            // recreation does not restart the tween.
            if (background.targetColor != ThemeColors.forest) {
                background.targetColor = ThemeColors.forest
                animateBackgroundColor()
            }
        } else {
            label.onChanged("deposit", ModuleName.QuickDepositModule)
        }
    }

    override fun onLayoutRequested() {
        label.width = width
        label.height = height

        background.width = width
        background.height = height

        // The border is pivoted on its left-middle point and placed at the horizontal centre; with
        // width 200 and height 45 it is 100 by 22.5 at x 100, y 11.25.
        if (!revealed) {
            border.pivotX = 0f
            border.pivotY = height / 2f
            border.width = width / 2f
            border.height = height / 2f
            border.x = width / 2f
            border.y = border.height / 2f
        }

        alignOps.align(this, label)

        if (tickView != null) {
            alignOps.align(this, tickView!!)
            // Half of (view width plus text width) marks the right end of centred text. With width
            // 200 and text 80 that is 140, so the tick starts 7 later at label.x + 147.
            val start = (width + label.formatter.width) / 2f + 7f
            tickView!!.x = label.x + start
        }
    }

    open fun animateBackgroundColor() {
        // Both colours are captured now, so a later change to targetColor does not alter this run,
        // and an interrupted tween carries on from the colour already shown.
        val prev = background.currentColor
        colorAnimation?.cancel()
        val target = background.targetColor
        colorAnimation = tween({
            val interpolateColor = ArgbColor.interpolate(prev, target, it)
            background.currentColor = interpolateColor
            background.invalidateGraphics()
        }, { 1f }, { 0f }, 0.2f, QuartEasings.quartInOut)
    }

    override fun createChildren() {
        border.visible = false
        // The border is appended before the background, so the background's inset fill covers it
        // except at the one-unit rim.
        appendChild(border)
        appendChild(background)
        label.textFormat = QuickDepositSection.labelCenter
        percentWidth = WidthFraction.Full.value
        height = 45f
        appendChild(label)
    }


    class BorderView(context: Context): ValidatedLayout(context) {
        var color : ArgbColor = ThemeColors.moss
            set(value) {
                field = value
                invalidateGraphics()
            }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(rect, color)
        }

        fun resetLayout(width: Float, height: Float) {
            rotation = 0f
            alpha = 0f
            visible = true
            x = 0f
            y = 0f
            this.width = width
            this.height = height
        }
    }

    class BackgroundView(context: Context): ValidatedLayout(context) {
        //1 pixel border
        var drawingRect : ScaledRectF = ScaledRectF(1f, 1f, 0f, 0f)
        var currentColor = ThemeColors.forest
        var targetColor = ThemeColors.tan
        override fun createChildren() {
            markTransparent()
        }
        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            // The fill is inset by 1 on each side, which leaves the BorderView underneath visible
            // as a thin edge.
            drawingRect.setBounds(1f, 1f, width - 2, height - 2)
            graphics.fillRect(drawingRect, currentColor)
        }
    }

    class TickView(context: Context) : ValidatedLayout(context) {
        /**
         * The three points describe the two strokes of a 16 by 12 check mark.
         */
        private val points = listOf(
            Point2(0f, 6f),
            Point2(5f, 11.5f),
            Point2(16f, 0f)
        )
        private val outline = RoundedOutlineProvider()

        override fun createChildren() {
            width = 16f
            height = 12f
            markTransparent()
            outline.right = 0f
            outline.height = height
            clipOutline = outline

            // The clip's right edge grows from 0 to the full width over half a second, so the tick
            // is revealed from left to right.
            tween({
                outline.right = it
                setOutlineProvider(outline)
            }, { 0f }, { width }, 0.5f, Easings3.easeOutCubic)
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.drawLine(ThemeColors.graphite, 1f, points[0], points[1])
            graphics.drawLine(ThemeColors.graphite, 1f, points[1], points[2])
        }

    }

}
