package com.calbeza.headermodule

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledPath
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAttributeTextView
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.paddedLayout
import com.calbeza.gen6.util.ModuleName

class HeaderInfoButton(context: Context) : LayoutContainer(context), StemAware {
    private val icon = BitmapView(context)
    private val popup = InfoPopup(context)

    /**
     * Tracks whether the popup is currently shown. It decides which branch the tap handler takes
     * and is also cleared by InfoPopup.hide().
     */
    private var active = false

    override fun createChildren() {
        height = 35f
        width = 35f

        icon.name = "headermodule/info.png"

        // Gives the popup a handle on this icon so hide() can restore the inactive image without
        // going through the button.
        popup.icon = icon

        appendChild(icon)

        alignOps.align(this, icon)
        alignOps.centerVertically(this, icon)
    }

    /**
     * A 280-wide rounded bubble that holds the highlighted text and a small arrow, painted in the
     * steel theme colour.
     */
    class InfoPopup(context: Context) : LayoutContainer(context), StemAware, PopupComponent {
        class PopupArrow(context: Context) : ValidatedLayout(context) {
            private val path = ScaledPath()

            override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
                graphics.fillPath(path, ThemeColors.steel)
            }

            override fun createChildren() {
                width = 12f
                height = 5f
                visible = true
                includeInLayout = false

                // The path starts and ends at the top centre (6, 0), and its control points sit at
                // the bottom corners (0, 5) and (12, 5). This gives a closed teardrop that bulges
                // downward.
                path.moveTo(width / 2f, 0f)

                path.cubicTo(0f, height, width, height, width / 2f, 0f)
            }
        }

        private val bubbleRect = ScaledRectF()

        var owner: HeaderInfoButton? = null
        var icon: BitmapView? = null
        var arrow = PopupArrow(context)

        override fun createChildren() {
            layout = paddedLayout(top = 22f, right = 20f, left = 18f)

            markTransparent()

            width = 280f

            val text = HighlightText(context)
            text.stem = stem
            text.moduleName = ModuleName.HeaderModule
            text.width = 260f

            // With the text at 260 wide this puts the arrow at x = 257, near the bubble's right
            // side.
            arrow.x = text.width - 3f
            arrow.y = height

            appendChild(text)
            appendChild(arrow)
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRoundRect(bubbleRect, ThemeColors.steel, 2f)
        }

        override fun updateFrame() {
            super.updateFrame()

            // Recomputed on every frame update so the painted bubble follows the popup's current
            // size, inset from its edges.
            bubbleRect.setBounds(4f, 5f, width - 8f, height - 10f)
        }

        /**
         * Used when the popup is dismissed by something other than a tap on the button. It mirrors
         * the tap handler's close branch.
         */
        override fun hide() {
            PopupManager.removePopup(this)

            icon?.name = "headermodule/info.png"
            owner?.active = false
        }

        override var stem: Stem? = null
            set(value) {
                // Skipping an unchanged stem avoids removing and re-adding the same delegate. The
                // old stem is detached before the new one is attached.
                if (field == value) return
                field?.removeDelegate(this)
                field = value
                value?.addDelegate(this)
            }

        class HighlightText(context: Context) : StemAttributeTextView(context) {
            private val ranges = mutableListOf<IntRange>()

            override fun createChildren() {
                moduleName = ModuleName.HeaderModule
                super.createChildren()
                textFormat = TextStyle(typeface = Typeface.DEFAULT, fontSize = 11f, color = ThemeColors.cinder, alignment = Gravity.Left, lineSpacing = 5f)
                autoSizeToTextHeight = true
                percentWidth = WidthFraction.Full.value

                stemAttributeName = HashedValue.attributeNameKey()
            }

            override val attributes: SpannableStringBuilder get() {
                val combinedText = super.attributes

                // Each recorded range gets both a bold span and a cinder colour span, applied to a
                // fresh result of super.attributes.
                ranges.forEach {
                    combinedText.setSpan(StyleSpan(Typeface.DEFAULT_BOLD.style), it.first, it.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    combinedText.setSpan(ForegroundColorSpan(ThemeColors.cinder.argb), it.first, it.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                return combinedText
            }

            // Records where each \u0001-delimited segment occurs so it can be highlighted.
            override var transformBy: (String) -> String = {
                text = it
                ranges.clear()

                val values = it.split("\u0001")

                if (values.isNotEmpty()) {
                    var index = 0
                    for (value in values) {
                        val range = "\u0001" + value + "\u0001"

                        val textIndex = it.indexOf(range, startIndex = index)

                        if (textIndex == -1) continue

                        index = textIndex + range.length
                        ranges.add(textIndex..textIndex + range.length)
                    }
                }

                it
            }
        }
    }

    override var tapHandler: ((TapEvent) -> Unit)? = {
        if (active) {
            // Closing: removes the popup and restores the inactive image.
            PopupManager.removePopup(popup)
            icon.name = "headermodule/info.png"
            active = false
        } else {
            // Owner is set so the popup's hide() can clear active later.
            popup.owner = this
            popup.stem = stem
            PopupManager.addPopup(popup)

            icon.name = "headermodule/info_active.png"

            val loc = windowLocation
            popup.y = loc.y + height + 8f
            // Right-aligns the popup 1 unit inside the button's right edge. Example: loc.x = 300,
            // width 35, popup width 280 gives x = 54, so the popup's right edge is at 334.
            popup.x = loc.x - popup.width + width - 1f

            active = true
        }
    }

    override var stem: Stem? = null
        set(value) {
            // Same guard as the popup's stem: a repeat assignment is ignored, and the delegate
            // registration moves from the old stem to the new one.
            if (field == value) return
            field?.removeDelegate(this)
            field = value
            value?.addDelegate(this)
        }
}
