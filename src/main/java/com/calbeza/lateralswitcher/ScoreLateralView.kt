/*
 * Shows a two-row score as label/detail pairs in two half-width columns. The view registers as a
 * delegate of its stem. A new stem, or an update carrying scoreKey, sets needsRefresh and calls
 * markNeedsCreate. onCreateChildren then parses the stem's scoreKey into the four labels and
 * clears the flag, so it does nothing again until the next change. applyBoldFormats and
 * applyPlainFormats swap all four styles together.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.verticalLayout
import app.theme.ThemeColors

internal class ScoreLateralView(context: Context) : LayoutContainer(context), StemAware {
    companion object {
        /**
         * The details use butter in both variants. The labels use ivory when bold and smoke when
         * plain. All styles are 14 and right-aligned.
         */
        val boldFormat = TextStyle(Typeface.DEFAULT_BOLD, 14f, ThemeColors.butter, Gravity.Right)
        val plainFormat = TextStyle(Typeface.DEFAULT, 14f, ThemeColors.butter, Gravity.Right)
        val boldAltFormat = TextStyle(Typeface.DEFAULT_BOLD, 14f, ThemeColors.ivory, Gravity.Right)
        val plainAltFormat = TextStyle(Typeface.DEFAULT, 14f, ThemeColors.smoke, Gravity.Right)
    }

    override var stem: Stem? = null
        set(value) {
            // Detaches from the old stem first. Assigning null only clears the stem and schedules
            // no refresh.
            field?.removeDelegate(this)
            field = value
            if (value != null) {
                value.addDelegate(this)
                needsRefresh = true
                markNeedsCreate()
            }
        }

    /**
     * Starts true, so the first onCreateChildren parses whatever stem is present.
     */
    private var needsRefresh = true

    private val firstLabel = LabelView(context)

    private val firstDetail = LabelView(context)

    private val secondLabel = LabelView(context)

    private val secondDetail = LabelView(context)

    override fun onDetachStem() {
        stem?.removeDelegate(this)
        // Goes through the setter, which with null schedules no refresh.
        stem = null
    }

    fun applyBoldFormats(){
        firstLabel.textFormat = boldAltFormat
        secondLabel.textFormat = boldAltFormat
        firstDetail.textFormat = boldFormat
        secondDetail.textFormat = boldFormat
    }

    fun applyPlainFormats(){
        firstLabel.textFormat = plainAltFormat
        secondLabel.textFormat = plainAltFormat
        firstDetail.textFormat = plainFormat
        secondDetail.textFormat = plainFormat
    }

    override fun createChildren() {
        // Each inner column takes WidthFraction.Half of this container's 0.17 share.
        percentWidth = .17f

        layout = horizontalLayout()

        // The first column stacks both labels and the second stacks both details, so firstLabel
        // and firstDetail share the top row.
        LayoutContainer(context).also {
            it.layout = verticalLayout(1f, 8f)
            it.percentWidth = WidthFraction.Half.value
            appendChild(it)
            it.appendChild(firstLabel)
            it.appendChild(secondLabel)
        }

        LayoutContainer(context).also {
            it.layout = verticalLayout(1f, 8f)
            it.percentWidth = WidthFraction.Half.value
            appendChild(it)
            it.appendChild(firstDetail)
            it.appendChild(secondDetail)
        }

        // Plain styles are the default until a caller asks for bold.
        applyPlainFormats()
    }

    override fun onLayoutRequested() {
        // Row sizes are set on every layout pass before the base class lays out: full column width
        // and 18 high.
        firstLabel.percentWidth = WidthFraction.Full.value
        firstLabel.height = 18f
        secondLabel.percentWidth = WidthFraction.Full.value
        secondLabel.height = 18f
        firstDetail.percentWidth = WidthFraction.Full.value
        firstDetail.height = 18f
        secondDetail.percentWidth = WidthFraction.Full.value
        secondDetail.height = 18f
        super.onLayoutRequested()
    }

    override fun onAttributesSet(
        stem: Stem,
        updateData: AttributeSet
    ) {
        // Only the presence of scoreKey in the update matters here. The value itself is read later
        // from the stem's data.
        updateData.getString(HashedValue.scoreKey)?.run {
            needsRefresh = true
            markNeedsCreate()
        }
    }

    override fun onCreateChildren() {
        if (!needsRefresh) return
        needsRefresh = false

        stem?.data?.getString(HashedValue.scoreKey)?.apply {

            // For example, "Lions(3)-Bears(1)" splits into "Lions(3)" and "Bears(1)". The first of
            // these gives the label "Lions" and the detail "3)". Only the detail is trimmed, and
            // the closing bracket stays.
            val scores = split("-")

            // Any string that lacks "-", or a side that lacks "(", leaves the earlier text
            // unchanged. Parts after the second "-" are ignored.
            if (scores.size > 1) {

                scores[0].split("(").apply {
                    if (size > 1) {

                        firstLabel.text = this[0]
                        firstDetail.text = this[1].trim()
                    }
                }

                scores[1].split("(").apply {
                    if (size > 1) {

                        secondLabel.text = this[0]
                        secondDetail.text = this[1].trim()
                    }
                }
            }
        }
    }

}
