/*
 * A popup speech bubble that shows a translated message in a rounded box, with a small triangular
 * nib on its top edge. show and hide add it to or remove it from the popup manager, and it also
 * removes itself on tap or when its after(4f) timer fires. On showing, it fades in while sliding
 * up 10 units to its starting position.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledPath
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.ModuleName

class SpeechBubbleView(context: Context) : ValidatedLayout(context), PopupComponent {

    private val text by lazy { AttributedTextView(context) }

    override val showAnimation: TweenAnimation
        get() {
            // Captures the start y once so each frame offsets from it: progress 0 gives fromY+10
            // and progress 1 gives fromY.
            val fromY = y
            return tween(
                    setter = {
                        alpha = it
                        y = fromY + 10f - 10 * it
                    },
                    from = { 0f },
                    to = { 1f },
                    duration = 0.75f,
                    easing = Easings3.easeOutCubic)
        }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // The shadow is the same box shifted 4 right and 3 down; the box itself starts at y 9,
        // leaving room above it for the nib.
        graphics.fillRoundRect(ScaledRectF(x = 4f,
                y = 12f,
                width = rect.width() - 4,
                height = height - 14),
                ThemeColors.faintShadow,
                2f)
        graphics.fillRoundRect(ScaledRectF(x = 0f,
                y = 9f,
                width = rect.width() - 4,
                height = height - 14),
                ThemeColors.mist,
                2f)
    }

    private val nib by lazy { NibView(context) }

    override fun createChildren() {
        text.textFormat = getBubbleTextStyle()
        text.autoSizeToTextHeight = true

        text.onChanged("changesport", ModuleName.AtoZMenuModule)

        appendChild(text)
        appendChild(nib)

        after(4f) { PopupManager.removePopup(this) }

        tapHandler = { PopupManager.removePopup(this) }
    }

    override fun show() = PopupManager.addPopup(this)

    override fun hide() = PopupManager.removePopup(this)

    override fun onLayoutRequested() {
        text.width = 270f

        val textFormat = text.formatter
        with(text) {
            x = 15f
            y = 22f


            // Text narrower than 270 shrinks to its measured width plus 1; wider text stays 270
            // wide.
            if (textFormat.width < 270f) {
                width = textFormat.width + 1f
            }
        }
        // For example, 200-wide text gives a 232-wide bubble, and 30-high text at y 22 gives a
        // bubble 30+44-2 = 72 high.
        width = text.width + 31f
        height = text.height + text.y * 2f - 2f
    }

    class NibView(context: Context) : ValidatedLayout(context) {
        val path = ScaledPath()

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            with(path) {
                // Draws a triangle with its apex at the top centre and its base along the bottom,
                // filled in the box colour so that it joins the bubble.
                moveTo(width / 2f, 0f)
                lineTo(0f, rect.height())
                lineTo(rect.width(), rect.height())
                lineTo(width / 2, 0f)
            }

            graphics.fillPath(path, ThemeColors.mist)
        }

        override fun createChildren() {
            x = 25f
            width = 16f
            height = 9f
        }
    }
}
