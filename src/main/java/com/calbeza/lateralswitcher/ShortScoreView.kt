/*
 * Shows a score as two stacked lines parsed from the stem's scoreKey by splitting on "-". An
 * update carrying scoreKey or fallbackScoreKey sets needsRefresh and calls markNeedsCreate.
 * onCreateChildren parses only scoreKey, and clears the flag so later calls do nothing until the
 * next change.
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

internal class ShortScoreView(context: Context) : LayoutContainer(context), StemAware {
    companion object {
        val boldFormat = TextStyle(Typeface.DEFAULT_BOLD, 14f, ThemeColors.butter, Gravity.Right)
        val plainFormat = TextStyle(Typeface.DEFAULT, 14f, ThemeColors.butter, Gravity.Right)
    }

    override var stem: Stem? = null
        set(value) {
            // Unlike ScoreLateralView, this setter also schedules a refresh when given null. The
            // next onCreateChildren then shows "0" on both lines.
            field?.removeDelegate(this)
            field = value
            value?.addDelegate(this)
            needsRefresh = true
            markNeedsCreate()
        }

    /**
     * Starts true, so the first onCreateChildren always runs.
     */
    private var needsRefresh = true

    private val firstText = LabelView(context)

    private val secondText = LabelView(context)


    override fun onDetachStem() {
        stem?.removeDelegate(this)
        stem = null
    }

    override fun onAttributesSet(
        stem: Stem,
        updateData: AttributeSet
    ) {
        // Either key triggers the same refresh. The return skips the second check.
        updateData.getString(HashedValue.scoreKey)?.apply {
            needsRefresh = true
            markNeedsCreate()
            return
        }

        updateData.getString(HashedValue.fallbackScoreKey)?.apply {
            needsRefresh = true
            markNeedsCreate()
        }
    }

    override fun onCreateChildren() {
        if (!needsRefresh) return
        needsRefresh = false

        // If the stem, its data or scoreKey is missing, this chain is null and the zero fallback
        // runs.
        stem?.data?.run {
            getString(HashedValue.scoreKey)?.let { shortScore ->

                if (shortScore.contains("-")) {
                    // "2-1" gives "2" and "1". "3-1-0" shows only "3" and "1". "-" gives two blank
                    // lines.
                    val scores = splitScore(shortScore)
                    if (scores.size > 1) {
                        firstText.text = scores[0]
                        secondText.text = scores[1]
                    }
                }

                // Returning Unit keeps the chain non-null, so the zero fallback is skipped once a
                // scoreKey exists.
                Unit
            }
        } ?: run {
            firstText.text = "0"
            secondText.text = "0"
        }
    }

    /**
     * Returns one empty string when the input has no "-", so a size check above 1 fails.
     */
    fun splitScore(shortScore: String): Array<String> = shortScore.split("-").toTypedArray().run {
        if (size > 1) {
            this
        }
        else {
            arrayOf("")
        }
    }

    fun applyBoldFormats(){
        firstText.textFormat = boldFormat
        secondText.textFormat = boldFormat
    }

    fun applyPlainFormats(){
        firstText.textFormat = plainFormat
        secondText.textFormat = plainFormat
    }

    override fun createChildren() {
        // Takes a 0.25 width share, with the two lines stacked.
        percentWidth = .25f

        layout = verticalLayout(1f, 5f)
        appendChild(firstText)
        appendChild(secondText)

        applyPlainFormats()
    }

    override fun onLayoutRequested() {
        // Resizes both lines to full width and 18 high before the base layout on each pass.
        firstText.percentWidth = WidthFraction.Full.value
        firstText.height = 18f
        secondText.percentWidth = WidthFraction.Full.value
        secondText.height = 18f
        super.onLayoutRequested()
    }
}
