/*
 * Shows a small popup bubble of bold, auto-height text with an upward-pointing nib, and adds and
 * removes itself through PopupManager. Layout sizes the bubble around the text, and updateFrame
 * turns that size into the shadow and fill rectangles that paintGraphics draws. The bubble fades
 * and slides in, then goes away after a delay or when tapped.
 */
package com.calbeza.racingswitcher

import com.calbeza.gen6.ui.x
import com.calbeza.gen6.ui.y
import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.ModuleName

internal class ChangeMeetingView(context: Context) : ValidatedLayout(context), PopupComponent {
    override fun hide() {
        PopupManager.togglePopup(this)
    }

    override fun show() {
        PopupManager.togglePopup(this)
    }

    override val hideAnimation get() = super<PopupComponent>.hideAnimation

    // Fades in while sliding up by 10 into the current position
    override val showAnimation get() = run {
        val minY = y
        tween({
            alpha = it
            y = minY + 10f - it * 10f
        }, { 0f }, { 1f }, 0.75f, Easings3.easeOutCubic)
    }

    override val transitionType get() = super<PopupComponent>.transitionType

    private val text by lazy { AttributedTextView(context) }
    private var outerBounds = Bounds()
    private var innerBounds = Bounds()

    /**
     * The shadow is painted first so the mist fill lands on top of it.
     */
    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRoundRect(outerBounds, ThemeColors.faintShadow, 2f)
        graphics.fillRoundRect(innerBounds, ThemeColors.mist, 2f)
    }

    override fun createChildren() {
        markTransparent()
        text.textFormat = textStyle
        text.autoSizeToTextHeight = true
        text.width = 270f
        text.onChanged("changemeeting", ModuleName.RacingSwitcher)
        appendChild(text)
        appendChild(nib)

        // Dismiss automatically after a delay, or when tapped
        after(4f) { PopupManager.removePopup(this@ChangeMeetingView) }
        tapHandler = setTapHandler@{
            PopupManager.togglePopup(this)
        }
    }

    private val nib by lazy { NibView(context) }
    /**
     * The nib is 16 by 9 and filled in mist like the bubble, and its height matches the y of 9
     * where the inner rectangle starts.
     */
    class NibView(context: Context) : ValidatedLayout(context) {
        override fun createChildren() {
            markTransparent()
            x = 25f
            width = 16f
            height = 9f
        }

        private val points = Array(4) { Point2(0f, 0f) }
        /**
         * The apex is at the top centre and the base runs along the bottom, and point 3 repeats
         * point 0 to close the outline.
         */
        override fun updateFrame() {
            points[0].x = width/2
            points[1].y = height
            points[2].x = width
            points[2].y = height
            points[3].x = width/2
            super.updateFrame()
        }

        override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
            graphics.drawPolygon(points, ThemeColors.mist)
        }
    }

    override fun updateFrame() {
        // The outer rectangle starts 4 to the right of and 3 below the inner one and shares its
        // last two values, so the faint shadow shows past the fill.
        outerBounds.setBounds(4f, 12f, width-4f, height-14f)
        innerBounds.setBounds(0f, 9f, width-4f, height-14f)
        super.updateFrame()
    }

    override fun onLayoutRequested() {
        text.formatter.also { formatter ->
            text.x = 15f
            text.y = 22f
            // The text width is capped at 270: a formatter width of 200 gives a bubble width of
            // 200 + 30 + 1 = 231 and a height of text.height + 42.
            if (formatter.width.toFloat() < 270f) {
                text.width = formatter.width.toFloat()
            }
            width = text.width + 30 + 1
            height = text.height + (text.y *2) -2
        }
    }

    companion object {
        val textStyle by lazy {
            TextStyle(
                Typeface.DEFAULT_BOLD,
                13f,
                ThemeColors.onyx,
                Gravity.Left
            ) }
    }
}
