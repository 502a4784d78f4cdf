/*
 * Shows a score as two stacked, centered labels, home above away, split from the stem's score
 * string at its hyphens. Setting stem moves delegate registration to the new stem and marks a
 * rebuild. onAttributesSet marks a rebuild only when a score or alternate-score attribute arrives.
 * The pendingUpdate flag makes onCreateChildren run once per mark: it fills the labels, gives both
 * a shared width, records widthScale against the app's usable width and asks the parent container
 * to lay out again.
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
import com.calbeza.sportsbook.App
import kotlin.math.ceil

class ShortScoreView2(context: Context): LayoutContainer(context), StemAware {

    companion object {
        val boldFormat = TextStyle(
            Typeface.DEFAULT_BOLD, 14f, ThemeColors.butter, Gravity.Center
        )
        val regularFormat = TextStyle(
            Typeface.DEFAULT, 14f, ThemeColors.butter, Gravity.Center
        )

    }

    private val homeText = LabelView(context)
    private val awayText = LabelView(context)

    /**
     * Ratio of this view's width to the app's usable width, written by the observer registered in
     * onCreateChildren.
     */
    private var widthScale = 0.06f
    private var pendingUpdate = false

    private var currentStem: Stem? = null

    var useShortPoints = false

    /**
     * Always the full width fraction scaled by 0.065.
     */
    override var percentWidth: Float
        get() = WidthFraction.Full.value * 0.065f
        // The width is fixed; assigned values are ignored.
        set(value) {}

    override var stem: Stem?
        get() = currentStem
        set(value) {
            // The old stem is unregistered first so it stops calling back; assigning null only
            // detaches.
            currentStem?.removeDelegate(this)
            value?.let {
                it.addDelegate(this)
                pendingUpdate = true
                markNeedsCreate()
            }
            currentStem = value
        }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        if (updateData.getString(HashedValue.scoreKey()) != null ||
            updateData.getString(HashedValue.altScoreKey()) != null) {
            pendingUpdate = true
            markNeedsCreate()
        }
    }

    override fun onCreateChildren() {
        if (pendingUpdate) {
            pendingUpdate = false


            // Only a score containing a hyphen updates the labels; otherwise both keep their
            // previous text. "2-1" gives home 2 and away 1, and "2-1-0" uses only the first two
            // parts.
            stem?.data?.getString(HashedValue.scoreKey())?.let { shortScore ->
                if (shortScore.contains("-")) {
                        splitScore(shortScore).let { score ->
                            if (score.size > 1) {
                            homeText.text =  score[0]
                            awayText.text = score[1]
                        }
                    }
                }
            }

            // If either label has two or more characters, the floor rises from 11 to 20, and a
            // null text counts as length 1. For "10" and "3", minWidth is 20.
            val minWidth =
                if ((homeText.text?.length ?: 1) > 1 || (awayText.text?.length ?: 1) > 1) 20f
                else 11f

            val homeWidth = homeText.formatter.width.toFloat()
            val awayWidth = awayText.formatter.width.toFloat()
            // Both labels take the largest of the two measured widths and the floor so the rows
            // line up; the container width is that value rounded up, so 23.4 becomes 24.
            val maxWidth = maxOf(homeWidth, awayWidth, minWidth)
            homeText.width = maxWidth
            awayText.width = maxWidth

            width = ceil(maxWidth.toDouble()).toFloat()

            // A new observer is added on every pending rebuild, and its callback recomputes
            // widthScale from the width at that time.
            App.addObserver(this) {
                widthScale = width / it.usableWidth
            }

            (parent as? LayoutContainer)?.markLayoutPending()
        }
    }

    /**
     * With no hyphen, this returns a single empty string, which the caller's size check skips.
     */
    fun splitScore(shortScore:String): Array<String> {
        val score = shortScore.split("-").toTypedArray()

        if (score.size <= 1){
            return arrayOf<String>("")
        }

        return score
    }

    fun applyBoldFormat() {
        homeText.textFormat = boldFormat
        awayText.textFormat = boldFormat
    }

    fun applyRegularFormat() {
        homeText.textFormat = regularFormat
        awayText.textFormat = regularFormat
    }

    override fun createChildren() {
        // Children stack vertically in append order, so home sits above away.
        this.layout = verticalLayout(1f, 8f)

        this.appendChild(homeText)
        this.appendChild(awayText)

        applyRegularFormat()
    }

    override fun onLayoutRequested() {
        // Each label spans the full width at a fixed height of 18 before the base layout pass
        // runs.
        homeText.percentWidth = WidthFraction.Full.value
        homeText.height = 18f
        awayText.percentWidth = WidthFraction.Full.value
        awayText.height = 18f
        super.onLayoutRequested()
    }

}
