/*
 * Shows a stem's score as two stacked labels and, when HashedValue.b of its first visible child's
 * data equals "1", a second column of bracketed sub-scores. Setting a stem, or an attribute update
 * carrying Score, ScoreDetail or SubScore, sets dirty and requests a rebuild, and onCreateChildren
 * then reads the strings and splits them on "-". createChildren decides at build time whether the
 * sub-score column exists. The primary and secondary styles switch the score labels between bold
 * and default text.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.verticalLayout

internal class ShortScoreView3(context: Context) : LayoutContainer(context), StemAware {

    override var stem: Stem? = null
        set(value) {
            // Reassigning the same stem returns early, so there is no duplicate delegate and no
            // rebuild; setting null only unregisters and does not request a rebuild.
            if (field == value) return
            field?.removeDelegate(this)
            value?.let { stem ->
                stem.addDelegate(this)
                dirty = true
                markNeedsCreate()
            }
            field = value
        }

    override fun onDetachStem() {
        stem?.removeDelegate(this)
        stem = null
    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        // Only updates that carry one of these score fields trigger a rebuild; other attribute
        // changes are ignored.
        if (updateData.getString(HashedValue.Score) != null ||
            updateData.getString(HashedValue.ScoreDetail) != null ||
            updateData.getString(HashedValue.SubScore) != null) {
            this.dirty = true
            markNeedsCreate()
        }
    }

    private val leftScoreText: LabelView = LabelView(context)
    private val rightScoreText: LabelView = LabelView(context)
    private val scoreRow: LayoutContainer = LayoutContainer(context)

    private val leftSubText: LabelView = LabelView(context)
    private val rightSubText: LabelView = LabelView(context)
    private val subRow: LayoutContainer = LayoutContainer(context)

    private var dirty = true

    override fun createChildren() {
        percentWidth = 0.25f
        layout = horizontalLayout(9f, 5f)

        scoreRow.layout = verticalLayout(1f)
        scoreRow.percentWidth = 1.0f

        // Only in this case is the sub-score column added, and the score column narrows from full
        // width to 0.3 to make room for it.
        if (stem?.visibleChildren?.firstOrNull()?.data?.let { HashedValue.b(it) } == "1") {
            scoreRow.percentWidth = 0.3f

            subRow.layout = verticalLayout(1f)
            subRow.percentWidth = 0.8f
            leftSubText.textFormat = LateralSwitcher3.secondaryTextStyle
            subRow.appendChild(leftSubText)
            rightSubText.textFormat = LateralSwitcher3.secondaryTextStyle
            subRow.appendChild(rightSubText)
            appendChild(subRow)

        }
        scoreRow.appendChild(leftScoreText)
        scoreRow.appendChild(rightScoreText)
        appendChild(scoreRow)

        applySecondaryStyle()
    }

    override fun onLayoutRequested() {
        // Every label gets the full width of its column and a fixed height of 18 before the
        // container lays out.
        leftSubText.percentWidth = WidthFraction.Full.value
        leftSubText.height = 18f
        rightSubText.percentWidth = WidthFraction.Full.value
        rightSubText.height = 18f
        leftScoreText.percentWidth = WidthFraction.Full.value
        leftScoreText.height = 18f
        rightScoreText.percentWidth = WidthFraction.Full.value
        rightScoreText.height = 18f

        super.onLayoutRequested()
    }

    override fun onCreateChildren() {
        // The dirty flag limits parsing to once per stem change or score update.
        if(dirty) {
            dirty = false
            val shortScore = stem?.data?.getString(HashedValue.SubScore)
            val servingTeam = stem?.visibleChildren?.firstOrNull()?.data?.let { HashedValue.b(it) }
            // For example, SubScore "2-1" yields "(2)" and "(1)"; a value without "-" leaves the
            // sub labels as they were, and the else clears them only when this condition fails.
            if (servingTeam == "1" && (shortScore.isNullOrEmpty()).not()) {
                if (shortScore?.contains("-") == true) {
                    val scoreSplit = splitShortScore(shortScore)
                    if (scoreSplit.size > 1) {
                        leftSubText.text = "(${scoreSplit[0]})"
                        rightSubText.text = "(${scoreSplit[1]})"

                    }
                }

            } else {
                leftSubText.text = ""
                rightSubText.text = ""
            }
            stem?.data?.let { rootStem ->
                val offerScore = rootStem.getString(HashedValue.Score)

                // A Score of "3-0" gives left "3" and right "0"; a Score without "-" keeps the
                // previous texts.
                if (offerScore?.contains("-") == true) {
                    val scoreOffersSplit = splitShortScore(offerScore)
                    if (scoreOffersSplit.size > 1) {
                        leftScoreText.text = scoreOffersSplit[0]
                        rightScoreText.text = scoreOffersSplit[1]
                    }
                }
            }

        } else if (stem?.data?.getString(HashedValue.Score) == null) {
            leftScoreText.text = "0"
            rightScoreText.text = "0"
        }
    }

    fun applyPrimaryStyle() {
        leftScoreText.textFormat = LateralSwitcher3.boldTextStyle
        rightScoreText.textFormat = LateralSwitcher3.boldTextStyle
    }

    fun applySecondaryStyle() {
        leftScoreText.textFormat = LateralSwitcher3.defaultTextStyle
        rightScoreText.textFormat = LateralSwitcher3.defaultTextStyle

    }

    // Splits a "x-y" score into its sides; without a separator a single empty entry is returned.
    fun splitShortScore(shortScore: String) : Array<String> {
        return  if (shortScore.split("-").size > 1) shortScore.split("-").toTypedArray() else arrayOf("")
    }

}
