/*
 * A cell with two right-aligned labels stacked vertically, at percentWidth 0.3, that fills both
 * labels from one comma-separated value on its Stem. Changing the stem or receiving a matching
 * attribute update sets textPending and marks the view for re-creation. onCreateChildren reads the
 * value only while that flag is set, so each change parses the text once. Both labels start in the
 * regular style, and applyBoldFormat switches them to the bold one.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout

class SwitcherTextCell(context: Context) : LayoutContainer(context), StemAware {
    private var textPending = true
    private val leftText = LabelView(context)
    private val rightText = LabelView(context)

    override fun createChildren() {
        percentWidth = .3f
        layout = verticalLayout(1.0f, 8.0f)
        appendChild(leftText)
        appendChild(rightText)
        applyRegularFormat()
    }

    /**
     * Sizes are set before super so that the layout pass uses full width and height 18 for each
     * label.
     */
    override fun onLayoutRequested() {
        with (leftText) {
            percentWidth = WidthFraction.Full.value
            height = 18.0f
        }
        with (rightText) {
            percentWidth = WidthFraction.Full.value
            height = 18.0f
        }
        super.onLayoutRequested()
    }

    fun applyRegularFormat(){
        with (leftText) {
            textFormat = regularFormat
        }
        with (rightText) {
            textFormat = regularFormat
        }
    }

    fun applyBoldFormat() {
        with (leftText) {
            textFormat = boldFormat
        }
        with (rightText) {
            textFormat = boldFormat
        }
    }

    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this)
            // A null stem only clears the field, and nothing is queued for re-creation.
            value?.run {
                this.addDelegate(this@SwitcherTextCell)
                textPending = true
                markNeedsCreate()
            }
            field = value
        }

    override fun onStemRefresh() {
        stem?.let { it.removeDelegate((this)) }
        stem = null
    }

    override fun onCreateChildren() {
        if(textPending) {
            // The flag is cleared before reading, so a missing stem or value still consumes it
            // until the next change.
            textPending = false
            stem?.data?.run {
                // The value holds the two texts separated by a comma
                getString(HashedValue.pairedText())?.let { value ->
                    if (value.contains(",", ignoreCase = false)) {
                        // "Home,Away" gives Home and Away, and "A,B,C" shows A and B and ignores
                        // C. Text without a comma leaves both labels unchanged.
                        val texts = value.split(",", ignoreCase = false, limit = 0)
                        if (texts.size > 1) {
                            leftText.text = texts[0]
                            rightText.text = texts[1]
                        }
                    }
                }
            }
        }
    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        // Either key triggers a rebuild, though only the paired text is read back.
        if (updateData.getString(HashedValue.pairedText()) != null || updateData.getString(HashedValue.secondaryText()) != null) {
            textPending = true
            markNeedsCreate()
        }
    }

    companion object {
        /**
         * The two styles differ only in typeface.
         */
        val boldFormat = TextStyle(
            typeface = Typeface.DEFAULT_BOLD,
            fontSize = 14.0f,
            color = ThemeColors.butter,
            alignment = Gravity.Right
        )

        val regularFormat = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 14.0f,
            color = ThemeColors.butter,
            alignment = Gravity.Right
        )
    }
}
