/*
 * Builds one row of a lateral switcher: a horizontal strip of fixture names, an optional
 * points-tally column and a short-score switcher. A participant indicator is inserted in front of
 * them when the stem carries a highlight value. The item's stem setter registers the item as the
 * stem's delegate and hands the same stem to every subview, which rebuild themselves from its
 * data. Taps toggle the active flag, bold the texts when it turns on, and report the item and stem
 * to the delegate. setExpanded and reset run opposing fade-and-slide tweens, and the nested
 * ShortScoreView and PointsTallyView each parse one score string from the stem into a pair of
 * stacked labels.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App
import kotlin.math.ceil

/**
 * A lateral switcher item showing a fixture with its points tally and short score.
 */
class LateralScoreItem (context: Context) : BaseLateralSwitcher(context) {
    //-- SubViews --//
    private val fadeView = ParticipantIndicator(context)
    private val slideView = FixtureNamesView(context)
    private val shortScoreView = LateralScoreSwitcher(context)
    private val pointsView = PointsTallyView(context)

    /**
     * Passed as the last argument of each tween in setExpanded and reset, so both directions use
     * the same value.
     */
    private var animationOffset = 0.2f

    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this)
            value?.addDelegate(this)
            fadeView.stem = value
            slideView.stem = value
            pointsView.stem = value
            shortScoreView.stem = value

            field = value
        }

    override var id: String = ""
        get() {
            return if (field != "") {
                field
            } else {
                field = stem?.let { buildEventKey(it) } ?: ""
                field
            }
        }

    override var delegate: ItemSelectionListener? = null

    override var idealScaleFactor: Float = 0f
    override var itemSelected: Boolean = false
    override var animationGroup: AnimationGroup? = null
    override var active: Boolean = false

    /**
     * Checks if we should show a Points Tally
     */
    private fun shouldShowPreviousScores(): Boolean {
        val key = stem?.data?.getString(HashedValue.sportKey())

        // Returns false only for the two sport key values listed. A missing stem or key yields
        // null, which counts as true, so the tally is shown.
        if (key == "9" || key == "11") {
            return false
        } else {
            return true;
        }
    }

    override fun onCreateChildren() {
        stem ?: return

        // The participant indicator goes first in the row, and only when a highlight value exists;
        // without a stem nothing is inserted.
        if (stem!!.data.getString(HashedValue.highlightKey()) != null) {
            insertChild(fadeView, 0)
        }
    }

    override fun setExpanded(expanded: Boolean) {
        // Expanded or not, the map advantage is shown and the fade view leaves layout; only the
        // way alpha and x reach their end values differs.
        slideView.showMapAdvantage()
        fadeView.includeInLayout = false

        when (expanded) {
            true -> {
                //Teleport to target values
                fadeView.alpha = 0f
                slideView.x = 0f
            }
            false -> {
                // Starts whichever group was stored last, then stores a new one whose tweens run
                // alpha from 1 to 0 and x from 9 to 0; its completion requests a fresh layout.
                animationGroup?.start()
                animationGroup = AnimationGroup(null, null, null,
                        tween({fadeView.alpha = it}, {1f}, {0f}, animationOffset),
                        tween({slideView.x = it}, {9f}, {0f}, animationOffset).onComplete {
                            scheduleLayout()
                            markLayoutPending()
                        }
                )
            }
        }
    }

    override fun setOffset(offsetX: Float, offsetY: Float) {
    }

    override fun onLayoutReset() {
        //detach if it is no longer with us
        if(parent == null) {
            // Clearing through the setter also unregisters the delegate and clears the stem of
            // every subview.
            stem = null
        }
    }

    override fun setSpacing(spacing: Float) {

    }

    override fun handleSelection () {
        slideView.applyBoldFormat()
        shortScoreView.applyBoldFormat()
        pointsView.applyBoldFormat()

        itemSelected = true
    }


    override fun prepareSelection () {


        // Names are dimmed while scores and tally go back to regular, the counterpart of
        // handleSelection.
        slideView.applyDimFormat()
        shortScoreView.applyRegularFormat()
        pointsView.applyRegularFormat()

        itemSelected = false
    }

    override fun createChildren() {
        height = 45f
        App.addObserver(this) {
            // Width follows the app's usable width, e.g. 400 gives 375. The observer applies it
            // again whenever that height changes.
            width = it.usableWidth - 25f
        }

        layout = horizontalLayout(fitWidth = true)

        appendChild(slideView)

        // The tally sits between the names and the short score, and only when
        // shouldShowPreviousScores allows it.
        if (shouldShowPreviousScores())
            appendChild(pointsView)

        appendChild(shortScoreView)

        tapHandler = setTapHandler@{
            // A tap toggles active, but only the change from off to on bolds the texts. The
            // delegate hears about every tap while a stem is set.
            if (!active) {
                active = true
                handleSelection()
            } else {
                active = false
            }

            stem?.let { delegate?.onItemSelected(this@LateralScoreItem, it) }
        }
    }

    override fun reset() {
        slideView.hideMapAdvantage()
        fadeView.includeInLayout = true

        // Mirror of the collapse tweens: alpha goes from 0 to 1 and x from 0 to 9, with the fade
        // view back in layout and the map advantage hidden.
        animationGroup?.start()
        animationGroup = AnimationGroup(null, null, null,
                tween({fadeView.alpha = it}, {0f}, {1f}, animationOffset),
                tween({slideView.x = it}, {0f}, {9f}, animationOffset).onComplete {
                    scheduleLayout()
                    markLayoutPending()
                }
        )
    }


    class ShortScoreView(context: Context) : LayoutContainer(context), StemAware {
        /**
         * Set when the stem or its score data changes; onCreateChildren clears it, so the labels
         * are rebuilt once per change.
         */
        private var needsUpdate = false

        private val leftText = LabelView(context)
        private val rightText = LabelView(context)

        private var percentWidthRatio = 0.06f

        override var stem: Stem? = null
            set(value) {
                // Only a non-null stem flags an update; setting null detaches but leaves the
                // labels showing their last text.
                field?.removeDelegate(this)

                value?.let {
                    it.addDelegate(this)
                    needsUpdate = true
                    markNeedsCreate()
                }

                field = value
            }

        override fun onAttributesSet (stem: Stem, updateData: AttributeSet) {
            // Either the short score or the points value arriving triggers a rebuild; any other
            // attribute update is ignored.
            if (updateData.getString(HashedValue.shortScoreKey()) != null || updateData.getString(HashedValue.pointsKey()) != null) {
                needsUpdate = true
                markNeedsCreate()
            } else {
                return
            }

        }

        override fun onCreateChildren() {
            if (needsUpdate){

                needsUpdate = false
                val scoreString = stem?.data?.getString(HashedValue.shortScoreKey())

                //Only if the score is valid and contains a dash
                if (scoreString != null && scoreString.contains("-")) {
                    // A score such as "3-1" splits into ["3", "1"]. With extra dashes, as in
                    // "3-1-2", only the first two parts are shown, and a score without a dash
                    // leaves the previous texts in place.
                    val scores = splitShortScore(scoreString)

                    if (scores.size > 1) {
                        leftText.text = scores[0]
                        rightText.text = scores[1]
                    }
                }

                // Single-character scores get a narrower minimum width
                val width = (if ((leftText.text?.length ?: 1) <= 1 && (rightText.text?.length ?: 1) <= 1) 11 else 20).toFloat();
                // Example: "3" and "1" give the minimum 11, while "12" and "10" give 20. A null
                // text counts as length 1. The larger of that minimum and both measured text
                // widths is used for both labels, and the container width rounds it up.
                val contentWidth = maxOf(leftText.formatter.width.toFloat(), rightText.formatter.width.toFloat(), width)

                leftText.width = contentWidth
                rightText.width = contentWidth

                this.width = ceil(contentWidth)
                App.addObserver(this) {
                    // Width as a share of usable width, e.g. 20 / 400 = 0.05. Until the observer
                    // fires, the share stays at 0.06.
                    percentWidthRatio = this@ShortScoreView.width / it.usableWidth
                }

                (parent as? LayoutContainer)?.markLayoutPending()
            }
        }

        /**
         * The reported share is content-based: assignments are ignored, so a layout cannot
         * override the width computed in onCreateChildren.
         */
        override var percentWidth: Float
            get() {
                return percentWidthRatio * 1f
            }
            set(value) {
                //We are content based
            }

        fun splitShortScore(shortScore: String): Array<String> {
            val scores = shortScore.split("-").toTypedArray()

            // Returns a single empty string when there is no dash. The caller then sees size 1 and
            // skips the assignment.
            if (scores.size <= 1) {
                return arrayOf("")
            }

            return scores
        }

        override fun createChildren() {

            // Stacks the left score above the right score.
            layout = verticalLayout(1f, 8f)

            with(leftText) {
                percentWidth = WidthFraction.Full.value
                height = 18f
            }
            appendChild(leftText)

            with (rightText) {
                percentWidth = WidthFraction.Full.value
                height = 18f
            }
            appendChild(rightText)

            applyRegularFormat()

        }

        fun applyBoldFormat() {
            leftText.textFormat = boldFormat
            rightText.textFormat = boldFormat
        }

        fun applyRegularFormat() {
            leftText.textFormat = regularFormat
            rightText.textFormat = regularFormat
        }

        companion object {
            val boldFormat: TextStyle = TextStyle(Typeface.DEFAULT_BOLD, 14f, color = ThemeColors.butter, Gravity.Center)
            val regularFormat: TextStyle = TextStyle(Typeface.DEFAULT, 14f, color = ThemeColors.butter, Gravity.Center)
        }
    }

    class PointsTallyView(context: Context) : LayoutContainer(context), StemAware {
        /**
         * Same update flag scheme as ShortScoreView, but reacting only to the points value.
         */
        private var needsUpdate = false

        /**
         * Each column appends one label to each list, so index 0 is the first column's label.
         * createChildren must fill both lists before onCreateChildren indexes them.
         */
        private val leftTexts = mutableListOf<LabelView>()
        private val rightTexts = mutableListOf<LabelView>()
        private val rows = mutableListOf<ValidatedLayout>()

        override var stem: Stem? = null
            set(value) {
                field?.removeDelegate(this)

                value?.let {
                    it.addDelegate(this)
                    needsUpdate = true
                    markNeedsCreate()
                }

                field = value
            }

        override fun onAttributesSet (stem: Stem, updateData: AttributeSet) {
            if (updateData.getString(HashedValue.pointsKey()) != null) {
                needsUpdate = true
                markNeedsCreate()
            } else {
                return
            }

        }

        override fun onCreateChildren() {
            if (needsUpdate){

                needsUpdate = false
                val scoreString = stem?.data?.getString(HashedValue.pointsKey())

                if (scoreString != null) {
                    // keep track of wins
                    val scores = countOutcomes(scoreString)

                    leftTexts[0].text = scores[0]
                    rightTexts[0].text = scores[1]
                }
            }
        }

        override fun createChildren() {
            percentWidth = 0.075f

            layout = horizontalLayout()

            // Without points data, "0-0" counts as a tie and the column shows 0 and 0.
            val scoreString = stem?.data?.getString(HashedValue.pointsKey()) ?: "0-0"

            val scoreData = countOutcomes(scoreString)

            addColumn(scoreData)

            applyRegularFormat()
        }

        /**
         * Counts sets won by each side: each comma-separated entry is split on a dash, and
         * non-numeric halves count as 0. Ties and entries without a dash score for nobody, so an
         * empty string gives "0" and "0".
         */
        private fun countOutcomes(points:String) : Array<String>{
            var home = 0

            var away = 0

            val sets = points.split(",")

            sets.forEach { set ->
                val scores = set.split("-")

                if (scores.size > 1) {
                    val homeScore = scores[0].toIntOrNull() ?: 0
                    val awayScore = scores[1].toIntOrNull() ?: 0

                    if (homeScore > awayScore) {
                        home++
                    } else if (homeScore < awayScore) {
                        away++
                    }
                }
            }

            return arrayOf("$home", "$away")
        }

        private fun addColumn (data: Array<String>) {


            // One vertical column holding the home count above the away count; it fills the
            // tally's full width and is recorded in rows.
            val rowLayout = LayoutContainer(context)
            with(rowLayout) {
                percentWidth = WidthFraction.Full.value
            }
            rowLayout.layout = verticalLayout(1f, 8f)

            appendChild(rowLayout)
            rows.add(rowLayout)

            val leftText = LabelView(context)
            with (leftText) {
                height = 18f
                percentWidth = WidthFraction.Full.value
            }

            leftText.text = data[0]

            leftText.textFormat = regularFormat
            rowLayout.appendChild(leftText)

            leftTexts.add(leftText)

            val rightText = LabelView(context)
            with (rightText) {
                height = 18f
                percentWidth = WidthFraction.Full.value
            }


            rightText.text = data[1]

            rightText.textFormat = regularFormat
            rowLayout.appendChild(rightText)

            rightTexts.add(rightText)
        }

        fun applyBoldFormat() {
            leftTexts.forEach {
                it.textFormat = boldFormat
            }
            rightTexts.forEach {
                it.textFormat = boldFormat
            }
        }

        fun applyRegularFormat() {
            leftTexts.forEach {
                it.textFormat = regularFormat
            }
            rightTexts.forEach {
                it.textFormat = regularFormat
            }
        }

        companion object {
            val boldFormat: TextStyle = TextStyle(Typeface.DEFAULT_BOLD, 14f, color = ThemeColors.ivory, Gravity.Center)
            val regularFormat: TextStyle = TextStyle(Typeface.DEFAULT, 14f, color = ThemeColors.ivory, Gravity.Center)
        }

        override fun onStemRefresh() {
            // Detaches from the stem. The setter with null flags no update, so the counts keep
            // their last values.
            stem?.let {
                it.removeDelegate(this)
                stem = null
            }
        }
    }
}
