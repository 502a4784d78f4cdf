/*
 * A tab label that switches between regular and bold text on deselect and select, and owns a
 * 2-pixel underline child whose width and alpha are driven by tweens. Every underline tween is
 * stored in one underlineAnimation slot, each new one replacing the last. layoutUnderline places
 * the line below the text on every layout pass. scaleByProgress scales the label from 70% to 100%
 * and stretches the underline by the same progress unless hideUnderline is set.
 */
package com.calbeza.racingswitcher

import com.calbeza.gen6.ui.x
import com.calbeza.gen6.ui.y
import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween
import kotlin.math.round
import app.theme.ThemeColors

class UnderlinedTab(context: Context) : LabelView(context), SwitchItem {

    override var stem: Stem? = null
    private var hideUnderlineFlag = false

    var hideUnderline: Boolean
        get() = hideUnderlineFlag
        set(value) {
            hideUnderlineFlag = value
        }

    override var pageData = ""

    private val underlineElement by lazy { UnderlineView(context) }
    private var animationDuration = 0.5f
    private var easing = Easings3.easeOutCubic

    // Text width, shortened to fit inside the tab when it overflows
    private val realWidth get() = run {
        val textWidth = formatter.width.toFloat()
        // Example: with the tab 100 wide and the text 120 wide, the result is 90; with width still
        // 0 before layout, it is the text width.
        if (width > 0f && textWidth > width) width - 10f else textWidth
    }

    private var underlineAnimation: TweenAnimation? = null

    fun fadeIn() {
        underlineAnimation?.cancel()
        underlineAnimation = tween({ underlineElement.alpha = it }, { 0f }, { 1f }, 0.2f, easing)
    }

    fun fadeOut() {
        underlineAnimation = tween({ underlineElement.alpha = it }, { 1f }, { 0f }, 0.2f, easing)
    }

    private fun setAnchorPoint(p: Point2) {
        pivotX = p.x
        pivotY = p.y
    }

    fun scaleByProgress(progress: Float) {
        // Progress 0 gives 0.7, 0.5 gives 0.85 and 1 gives full size.
        var scale = 0.7f + progress * 0.3f
        // The pivot sits at the left edge, 40 above the top, so the label shrinks toward that
        // point.
        setAnchorPoint(Point2(0f, -40f))
        if (!hideUnderlineFlag) {
            // With text 80 wide and progress 0.5, the line is 40 wide; at progress 0 it stays at 1
            // and is hidden.
            underlineElement.width = maxOf(formatter.width * progress, 1f)
            underlineElement.visible = underlineElement.width > 1f
        }
        if (scale < 0.7f) scale = 0.7f
        scaleX = scale
        scaleY = scale
    }

    fun layoutUnderline() {
        // Example: height 35 and text height 21 give a margin of 7, placing the line at y 28.
        val verticalMargin = round((height - formatter.height) / 2)
        underlineElement.width = formatter.width.toFloat()
        underlineElement.y = height - verticalMargin
    }

    fun animateUnderlineWidth() {
        // Alpha is reset first so a line hidden by collapseUnderline shows while it grows from 1
        // to realWidth.
        underlineElement.alpha = 1f
        underlineAnimation?.cancel()
        underlineAnimation = tween({ underlineElement.width = it }, { 1f }, { realWidth }, animationDuration, easing)
    }

    fun collapseUnderline() {
        underlineAnimation?.cancel()
        // The line shrinks to 1 and is then made fully transparent.
        underlineAnimation = tween({ underlineElement.width = it }, { realWidth }, { 1f }, animationDuration, easing).onComplete {
            underlineElement.alpha = 0f
        }
    }

    override fun onSelected() {
        textFormat = boldStyle
    }

    override fun onDeselected() {
        textFormat = regularStyle
    }

    override fun createChildren() {
        percentWidth = 0.95f
        height = 35f
        paddingTop = 5f
        super.createChildren()
        // Applied after super so the tab starts in the regular style.
        onDeselected()
        // Unclipped so the underline can still draw if it extends past the label's bounds.
        clipsToBounds = false
        // The underline starts hidden until an animation or fadeIn shows it.
        underlineElement.alpha = 0f
        appendChild(underlineElement)
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // Re-places the underline whenever the label is laid out again.
        layoutUnderline()
    }

    fun finalize() {
        // Stops any running underline tween.
        underlineAnimation?.cancel()
    }

    class UnderlineView(context: Context) : ValidatedLayout(context) {

        var lineColor: ArgbColor = ThemeColors.forest

        override fun createChildren() {
            height = 2f
        }

        /**
         * Fills its whole rect with lineColor, giving a solid 2-pixel bar.
         */
        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(rect, lineColor)
        }
    }

    companion object {
        /**
         * Selected tabs use the larger bold ivory style, unselected ones the regular smoke style.
         */
        val regularStyle by lazy { TextStyle(Typeface.DEFAULT, 22f, ThemeColors.smoke, Gravity.Left) }
        val boldStyle by lazy { TextStyle(Typeface.DEFAULT_BOLD, 22f, ThemeColors.ivory, Gravity.Left) }
    }

}
