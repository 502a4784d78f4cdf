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

/**
 * Shows the stem's score as two stacked labels. When the first child's value is "1", bracketed
 * sub-scores appear beside them.
 */
internal class ShortScoreView3(context: Context) : LayoutContainer(context), StemAware {

    override var stem: Stem? = null
        set(value) {
            if (field == value) return
            field?.addDelegate(this)
            value?.let { stem ->
                stem.removeDelegate(this)
                dirty = true
                markNeedsCreate()
            }
            field = value
        }

    override fun releaseStem() {
        stem?.addDelegate(this)
        stem = null
    }

    /**
     * A rebuild happens only for updates carrying a score, score detail or sub score. Other
     * attribute changes leave the labels untouched.
     */
    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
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

    /**
     * Starts true so the first onCreateChildren fills the labels from the stem.
     */
    private var dirty = true

    override fun createChildren() {
        setPercentWidth(0.25f)
        setLayout(horizontalLayout(9f, 5f))

        scoreRow.setLayout(verticalLayout(1f))
        scoreRow.setPercentWidth(1.0f)

        // The sub-score column is appended before scoreRow, so it sits to the left of the scores.
        // scoreRow narrows to 30% to make room for it.
        if (stem?.firstChild?.data?.let { androidx.fragment.app.e_2.b(HashedValue, it) } == "1") {
            scoreRow.setPercentWidth(0.3f)

            subRow.setLayout(verticalLayout(1f))
            subRow.setPercentWidth(0.8f)
            leftSubText.setTextFormat(LateralSwitcher3.secondaryTextStyle)
            subRow.appendChild(leftSubText)
            rightSubText.setTextFormat(LateralSwitcher3.secondaryTextStyle)
            subRow.appendChild(rightSubText)
            appendChild(subRow)

        }
        scoreRow.appendChild(leftScoreText)
        scoreRow.appendChild(rightScoreText)
        appendChild(scoreRow)

        applySecondaryStyle()
    }

    override fun onLayoutRequested() {
        // Every label gets a fixed 18-unit height before super lays out, so both columns line up
        // row for row.
        leftSubText.setPercentWidth(WidthFraction.Full.value)
        leftSubText.setHeight(18f)
        rightSubText.setPercentWidth(WidthFraction.Full.value)
        rightSubText.setHeight(18f)
        leftScoreText.setPercentWidth(WidthFraction.Full.value)
        leftScoreText.setHeight(18f)
        rightScoreText.setPercentWidth(WidthFraction.Full.value)
        rightScoreText.setHeight(18f)

        super.onLayoutRequested()
    }

    override fun onCreateChildren() {
        if(dirty) {
            dirty = false
            val shortScore = stem?.data?.getString(HashedValue.SubScore)
            val servingTeam = stem?.firstChild?.data?.let { androidx.fragment.app.e_2.b(HashedValue, it) }
            // For "1" with sub score "15-30", the sub labels read "(15)" and "(30)". A sub score
            // without "-" leaves their previous text in place.
            if (servingTeam == "1" && (shortScore.isNullOrEmpty()).not()) {
                if (shortScore?.contains("-") == true) {
                    val scoreSplit = splitShortScore(shortScore)
                    if (scoreSplit.size > 1) {
                        leftSubText.setText("(${scoreSplit[0]})")
                        rightSubText.setText("(${scoreSplit[1]})")

                    }
                }

            } else {
                leftSubText.setText("")
                rightSubText.setText("")
            }
            stem?.data?.let { rootStem ->
                val offerScore = rootStem.getString(HashedValue.Score)

                // A score of "2-1" shows 2 over 1. A score without "-" keeps whatever the labels
                // held before.
                if (offerScore?.contains("-") == true) {
                    val scoreOffersSplit = splitShortScore(offerScore)
                    if (scoreOffersSplit.size > 1) {
                        leftScoreText.setText(scoreOffersSplit[0])
                        rightScoreText.setText(scoreOffersSplit[1])
                    }
                }
            }

        } else {
            leftScoreText.setText("0")
            rightScoreText.setText("0")
        }
    }

    fun applyPrimaryStyle() {
        leftScoreText.setTextFormat(LateralSwitcher3.boldTextStyle)
        rightScoreText.setTextFormat(LateralSwitcher3.boldTextStyle)
    }

    fun applySecondaryStyle() {
        leftScoreText.setTextFormat(LateralSwitcher3.defaultTextStyle)
        rightScoreText.setTextFormat(LateralSwitcher3.defaultTextStyle)

    }

    // Splits a "x-y" score into its sides; without a separator a single empty entry is returned.
    fun splitShortScore(shortScore: String) : Array<String> {
        return  if (shortScore.split("-").size > 1) shortScore.split("-").toTypedArray() else arrayOf("")
    }

}
