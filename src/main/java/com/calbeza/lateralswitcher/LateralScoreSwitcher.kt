/*
 * Shows a home score and an away score stacked in two centered labels, read from the attached
 * stem's data under the full or short score key. Attaching a stem, or receiving attributes that
 * carry either score key, sets needsRefresh and marks the view for creation. onCreateChildren then
 * splits the score, sizes both labels to the widest text, rounds the container width up, registers
 * an App observer and asks the parent to relayout. onStemRefresh unregisters that observer and
 * detaches the stem.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App
import app.theme.ThemeColors
import kotlin.math.ceil
import kotlin.math.max

class LateralScoreSwitcher(context: Context) : LayoutContainer(context), StemAware {

    /**
     * Chooses which key onCreateChildren reads; changing it does not by itself schedule a refresh.
     */
    var useShortPoints: Boolean = false

    private val homeText = LabelView(context)
    private val awayText = LabelView(context)

    private var widthRatio = 0.06f
    /**
     * Starts true so that the first creation pass fills the labels.
     */
    private var needsRefresh = true

    /**
     * Splits on every '-' (limit 0 means no cap). Fewer than two parts yields a single empty
     * string, so "3-1" gives ["3","1"] and "3" gives [""].
     */
    private fun splitScores(score: String): Array<String> {
        val scores = score.split("-", ignoreCase = false, limit = 0)
        return (if (scores.count() > 1) scores.toTypedArray() else arrayOf(""))
    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        // The presence of either key triggers a rebuild, whichever one useShortPoints selects.
        if (updateData.getString(HashedValue.scoreKey) != null || updateData.getString(HashedValue.shortScoreKey) != null) {
            needsRefresh = true
            markNeedsCreate()
        }
    }

    override var stem: Stem? = null
        set(value) {
            // Unregisters from the old stem before registering with the new one; assigning null
            // only detaches and schedules no refresh.
            field?.removeDelegate(this)
            if (value != null) {
                value.addDelegate(this)
                needsRefresh = true
                markNeedsCreate()
            }
            field = value
        }

    override fun onCreateChildren() {
        if (needsRefresh) {
            needsRefresh = false
            var points = stem?.data?.getString(if (useShortPoints) HashedValue.shortScoreKey else HashedValue.scoreKey)
            if (points != null) {
                // A non-null score without '-' leaves both labels with their previous text.
                if (points.contains("-")) {
                    val scores = splitScores(points)
                    if (scores.size >= 2) {
                        homeText.text = scores[0]
                        awayText.text = scores[1]
                    } else {
                        ErrorReporter.trace("LateralSwitcher Scores would have crashed, setting scores to 0 to prevent", "")
                        homeText.text = "0"
                        awayText.text = "0"
                    }
                }
            } else {
                homeText.text = "0"
                awayText.text = "0"
            }

            // Calculate minimum width based on text length
            val originalSizes = if (homeText.text?.length?:1 > 1 || awayText.text?.length?:1 > 1) {
                20
            } else {
                11
            }

            // Both labels get the larger of the two measured text widths and that minimum, so they
            // stay the same width.
            val desiredWidth = max(
                homeText.formatter.width.toFloat(),
                max(awayText.formatter.width.toFloat(), originalSizes.toFloat())
            )

            homeText.width = desiredWidth
            awayText.width = desiredWidth
            // Rounds the container up to a whole unit, for example 19.3 to 20.
            width = ceil(desiredWidth.toDouble()).toFloat()

            App.addObserver(this) {
                // widthRatio is recomputed on every App notification from the current width and
                // usableWidth.
                widthRatio = this.width / it.usableWidth
            }

            (parent as? LayoutContainer)?.markLayoutPending()
        }
    }

    override fun onStemRefresh() {
        App.removeObserver(this)
        stem?.let {
            // Clearing stem through its setter leaves needsRefresh unchanged, because the setter
            // only refreshes for a non-null stem.
            stem?.removeDelegate(this)
            stem = null
        }
    }

    override fun onLayoutRequested() {
        // Label heights are reset to 18 before the base layout pass runs inside the 44-unit
        // height.
        homeText.height = 18f
        awayText.height = 18f
        super.onLayoutRequested()
    }

    override fun createChildren() {
        height = 44f
        layout = verticalLayout(1f, 8f)
        appendChild(homeText)
        appendChild(awayText)
        // Regular is the starting format; applyBoldFormat and applyRegularFormat switch both
        // labels together.
        applyRegularFormat()
    }

    // The width is fixed; assigned values are ignored.
    override var percentWidth: Float
        get() = WidthFraction.Full.value * 0.065f
        set(value) {}

    fun applyBoldFormat() {
        homeText.textFormat = boldFormat
        awayText.textFormat = boldFormat
    }

    fun applyRegularFormat() {
        homeText.textFormat = regularFormat
        awayText.textFormat = regularFormat
    }

    companion object {
        val boldFormat: TextStyle =
            TextStyle(Typeface.DEFAULT_BOLD, 14f, ThemeColors.butter, Gravity.Center)

        val regularFormat: TextStyle =
            TextStyle(Typeface.DEFAULT, 14f, ThemeColors.butter, Gravity.Center)
    }
}
