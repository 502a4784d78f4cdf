/*
 * Draws a text label with a two-unit underline that grows and shrinks by animation. The nested
 * UnderlineLine only paints a filled rectangle in lineColor. The label keeps it as a hidden child
 * and matches it to the formatted text on each layout request. A single tween, cancelled whenever
 * a new one starts, changes its width.
 */
package com.calbeza.racingswitcher

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.toPixels
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.tween

class UnderlinedLabel(context: Context) : StemTextView(context) {
    class UnderlineLine(context: Context) : ValidatedLayout(context) {
        private val bounds = Bounds()

        var lineColor: ArgbColor = ThemeColors.forest

        override fun createChildren() {
            height = 2f
            markTransparent()
        }

        override fun updateFrame() {
            // The painted rectangle starts 10 units in from the left edge and spans the line's
            // full height.
            bounds.setBounds(10f, 0f, width, height)
            super.updateFrame()
        }

        override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
            graphics.fillRect(bounds, lineColor)
        }


    }

    private val underlineLazy = lazy { UnderlineLine(context) }
    private val underlineElement: UnderlineLine
        get() = underlineLazy.value

    // Matches the underline to the text width and places it just below the text.
    private fun layoutUnderline() {

        // Half the vertical space the text leaves unused is converted by toPixels, and 2 is taken
        // off. For example, a height of 45 and a text height of 25 leave 10 before that
        // conversion.
        val underlineOffset = ((ValidatedLayout.toPixels((height - formatter.height.toFloat()) / 2) - 2))
        underlineElement.width = formatter.width.toFloat()
        underlineElement.y = height - underlineOffset

    }

    private val animationFactor = 0.5f
    private val easing = Easings3.easeOutCubic
    private var animation: TweenAnimation? = null

    /**
     * Starts again from width 1 each time and eases out over 0.5 to the text width plus 10. Any
     * running tween is cancelled first, so only one writes the width at a time.
     */
    fun showUnderline() {
        underlineElement.width = 1f
        underlineElement.visible = true

        if(animation!=null) {
            animation?.cancel()
        }

        animation = tween({ underlineElement.width = it },
            {1f}, {formatter.width.toFloat() + 10f},animationFactor,easing)

    }

    fun applyBoldFormat() {
        this.textFormat = boldFormat.value
    }

    fun applyNormalFormat() {
        this.textFormat = normalFormat.value
    }

    fun hideUnderline() {
        if(animation!=null) {
            animation?.cancel()
        }

        // Shrinks from the text width to 1 in half the show duration, and hides the line only once
        // the tween completes.
        animation = tween({ underlineElement.width = it },
            {formatter.width.toFloat()}, {1f},animationFactor/2,easing).onComplete{
                underlineElement.visible = false
        }

    }

    companion object {
        private val normalFormat = lazy {
            TextStyle(Typeface.DEFAULT, 20f, ThemeColors.rose,Gravity.Left)
        }

        private val boldFormat = lazy {
            TextStyle(Typeface.DEFAULT_BOLD, 20f, ThemeColors.ivory,Gravity.Left)
        }

        val normal: TextStyle get() {
            return normalFormat.value
        }

        val bold: TextStyle get() {
            return boldFormat.value
        }


    }

    /**
     * Width, padding and height are set before the base setup runs. The underline is appended
     * hidden, so it appears only after showUnderline.
     */
    override fun createChildren() {
        percentWidth = WidthFraction.Full.value

        paddingLeft = 10f
        height = 45f
        super.createChildren()

        applyNormalFormat()

        underlineElement.visible = false
        appendChild(underlineElement)
    }

    fun finalize() {
        animation?.cancel()
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // Runs after the base layout so the underline uses the current height and text size.
        layoutUnderline()
    }
}
