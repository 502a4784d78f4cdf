/*
 * A single row of a lateral switcher, bound to one Stem: the optional label view, the fixture
 * names view, a PairColumn of home/away scores and a score switcher sit side by side in a
 * horizontal layout. Assigning stem registers this item as a delegate of the stem and hands it to
 * each child. createChildren then builds the row and its tap toggle. handleSelection and
 * prepareSelection switch every child between emphasised and muted text. setExpanded and reset run
 * opposite tweens on the label's alpha and the value view's x, and PairColumn rebuilds its score
 * labels when the stem's data string changes.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextFormat
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App
import app.theme.ThemeColors
import android.graphics.Typeface

internal class LateralSwitcherItem7(context: Context) : BaseLateralSwitcher(context) {

    override var idealScaleFactor = 0f
    override var itemSelected = false
    override var animationGroup: AnimationGroup? = null
    private var dataKey: HashedValue? = null

    /**
     * Unregisters from the previous stem first so it stops calling this item, then shares the new
     * stem with the child views.
     */
    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this)
            if (value != null) {
                value.addDelegate(this)
                labelView.stem = value
                valueView.stem = value
                priceView.stem = value
                // A previous stem means the row was already bound, so the score column is rebuilt;
                // on the first binding createChildren sets the column's stem instead.
                if (field != null) {
                    // Assigned before replacePairColumn because that method reads stem; without it
                    // the new column would bind to the old stem.
                    field = value
                    replacePairColumn()
                }
                field = value
            } else {
                field = value
            }
        }

    override var active = false
    override var delegate: ItemSelectionListener? = null

    private val labelView = ParticipantIndicator(context)
    private val valueView: FixtureNamesView = FixtureNamesView(context)
    private val priceView: LateralScoreSwitcher = LateralScoreSwitcher(context)
    private var pairColumn: PairColumn = PairColumn(context)
    private val animationOffset = .2f

    /**
     * The key is built once from the stem and cached; an empty field means not yet built, so a
     * null key result is retried on each read.
     */
    override var id: String = ""
        get() {
            if (field != "") return field
            val stem = stem ?: return ""
            field = buildEventKey(stem) ?: ""
            return field
        }

    /**
     * The label view is inserted first only when the stem's data carries a label string; with no
     * stem nothing is added.
     */
    override fun onCreateChildren() {
        val stem = stem ?: return

        if (stem.data.getString(HashedValue.labelKey) != null) {
            insertChild(labelView, 0)
        }
    }

    override fun createChildren() {
        height = 45f

        // Width follows the usable width, not the width: a usable width of 400 gives a width of
        // 375.
        App.addObserver(this) {
            width = it.usableWidth - 25f
        }

        layout = horizontalLayout(fitWidth = true)

        dataKey = HashedValue.dataKey
        // Without a stem the row keeps its size, width observer and layout but gets no children or
        // tap handler.
        val stem = stem ?: return

        appendChild(valueView)

        pairColumn.stem = stem
        appendChild(pairColumn)

        priceView.stem = stem
        appendChild(priceView)

        // Each tap flips active; only the switch to active applies the bold formats, and the
        // delegate hears about every tap unless the stem has become null.
        tapHandler = setTapHandler@{
            if (!active) {
                active = true
                handleSelection()
            } else {
                active = false
            }

            delegate?.onItemSelected(this, this.stem ?: return@setTapHandler)
        }
    }

    /**
     * The fresh column gets the current stem, which marks it dirty so its labels are built from
     * the new data.
     */
    private fun replacePairColumn() {
        pairColumn.detach()
        pairColumn = PairColumn(context)
        pairColumn.stem = stem
        insertChild(pairColumn, 2)
    }

    /**
     * The label leaves the layout in both branches; the expanded branch sets the end values at
     * once instead of tweening.
     */
    override fun setExpanded(isExpanded: Boolean) {
        labelView.includeInLayout = false

        when {
            isExpanded -> {
                labelView.alpha = 0f
                valueView.x = 0f
            }

            else -> {
                // Any previous group is started before being replaced by the collapse tweens:
                // label alpha 1 to 0 and value x 9 to 0, each over the 0.2 offset.
                animationGroup?.start()
                animationGroup = AnimationGroup(null, null, null,
                    tween(
                        setter = { labelView.alpha = it },
                        from = { 1f },
                        to = { 0f },
                        duration = animationOffset
                    ),

                    tween(
                        setter = { valueView.x = it },
                        from = { 9f },
                        to = { 0f },
                        duration = animationOffset
                    ).onComplete {
                        // Layout is requested only when the slide finishes, so the row is not
                        // re-laid out mid-animation.
                        scheduleLayout()
                        markLayoutPending()
                    }
                )
            }
        }
    }

    /**
     * Bold on all three score and name views; itemSelected records the state for callers.
     */
    override fun handleSelection() {
        valueView.applyBoldFormat()
        priceView.applyBoldFormat()
        pairColumn.applyBoldFormat()
        itemSelected = true
    }

    /**
     * Muted formats differ per child: dim names, regular prices, light score pairs.
     */
    override fun prepareSelection() {
        valueView.applyDimFormat()
        priceView.applyRegularFormat()
        pairColumn.applyLightFormat()
        itemSelected = false
    }

    override fun setSpacing(spacing: Float) {
    }

    override fun setOffset(x: Float, y: Float) {
    }

    fun onRecycle() {

    }

    /**
     * Mirrors the collapse: the label rejoins the layout, fades 0 to 1 and the value view slides x
     * from 0 back to 9.
     */
    override fun reset() {
        labelView.includeInLayout = true
        animationGroup?.start()
        animationGroup = AnimationGroup(null, null, null,
            tween(
                setter = { labelView.alpha = it },
                from = { 0f },
                to = { 1f },
                duration = animationOffset
            ),

            tween(
                setter = { valueView.x = it },
                from = { 0f },
                to = { 9f },
                duration = animationOffset
            ).onComplete {
                scheduleLayout()
                markLayoutPending()
            }
        )
    }

    /**
     * Shows one vertical column of home and away labels per comma-separated entry of the stem's
     * data string.
     */
    class PairColumn(context: Context) : LayoutContainer(context), StemAware {

        /**
         * Width grows with the column count: three columns give 3 × 0.065 = 0.195; assigned values
         * are ignored.
         */
        override var percentWidth: Float
            get() = childCount * 0.065f
            set(value) {
            }

        /**
         * A new stem marks the column dirty and requests creation so onCreateChildren reapplies
         * its text.
         */
        override var stem: Stem? = null
            set(value) {
                field?.removeDelegate(this)
                if (value != null) {
                    value.addDelegate(this)
                    dirty = true
                    markNeedsCreate()
                }
                field = value
            }

        /**
         * Key of the data string; it stays null until createChildren, so updates before then are
         * ignored.
         */
        var data: HashedValue? = null
        private var dirty = false

        private var columnCount = 0
        private var emptyText = ""

        /**
         * leftLabels, rightLabels and columns grow together in addColumn, so index i in each
         * refers to the same column.
         */
        private val leftLabels = ArrayList<LabelView>()
        private val rightLabels = ArrayList<LabelView>()
        private val columns = ArrayList<ValidatedLayout>()

        /**
         * Only a pending change is applied, through the update path of applyValues.
         */
        override fun onCreateChildren() {

            if (dirty) {
                dirty = false
                val data = data ?: return
                val text = stem?.data?.getString(data) ?: return
                applyValues(text, true)
            }
        }

        /**
         * Builds the initial columns, then applies the light format over the bold one given by
         * addColumn.
         */
        override fun createChildren() {
            layout = horizontalLayout()

            data = HashedValue.dataKey

            stem?.data?.getString(HashedValue.dataKey)?.let {
                applyValues(it, false)
            }

            stem?.data?.let {
                HashedValue.readText(it)?.let { text -> emptyText = text }
            }

            applyLightFormat()
        }

        /**
         * Only updates that carry a string for the data key trigger a rebuild.
         */
        override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
            val data = data
            if (data == null || updateData.getString(data) == null) {
                return
            }
            dirty = true
            markNeedsCreate()
        }

        // The text holds comma-separated columns, each a "home-away" pair.
        private fun applyValues(text: String, test: Boolean) {
            val columns = text.split(",")
            // Update path: when the entry count rises above one and differs from before, one
            // column is added from the last entry, then every column is resized; "1-0" becoming
            // "1-0,2-1" adds a column showing 2 and 1, with both columns at width 0.5.
            if (test) {
                if (columns.size > 1 && columns.size != columnCount) {
                    columnCount = columns.size
                    val versus = columns.last().split("-")
                    addColumn(versus.toTypedArray())

                    for (view in this.columns) {
                        view.percentWidth = 1f / columnCount
                    }
                    (parent as? LayoutContainer)?.markLayoutPending()
                }

                // Texts are rewritten only while the label lists match the entry count, and only
                // for entries with exactly two parts.
                if (columns.size == leftLabels.size && columns.size == rightLabels.size) {
                    for (i in 0 until columns.size) {
                        val columnText = columns[i].split("-")
                        if (columnText.size == 2) {
                            leftLabels[i].text = columnText[0]
                            rightLabels[i].text = columnText[1]
                        }
                    }
                }
            } else {
                // Initial path: columnCount is the full entry count, so each column gets 1/count
                // of the width; entries with more than two parts are skipped.
                for (column in columns) {
                    columnCount = columns.size

                    val columnText = column.split("-")
                    if (columnText.size <= 2) {
                        addColumn(columnText.toTypedArray())
                    }
                }
            }
        }

        /**
         * An entry with a single part, including an empty string, shows "0" for both teams.
         */
        private fun addColumn(columns: Array<String>) {
            val column = LayoutContainer(context)
            column.percentWidth = 1f / columnCount
            column.layout = verticalLayout(1.0f, 8f)
            appendChild(column)
            this.columns += column

            val homeScore = LabelView(context)
            homeScore.height = 18f
            homeScore.percentWidth = WidthFraction.Full.value
            homeScore.text = if (columns.size == 1) "0" else columns[0]
            homeScore.textFormat = boldFormat
            column.appendChild(homeScore)
            leftLabels += homeScore


            val awayScore = LabelView(context)
            awayScore.height = 18f
            awayScore.percentWidth = WidthFraction.Full.value
            awayScore.text = if (columns.size == 1) "0" else columns[1]
            awayScore.textFormat = boldFormat
            column.appendChild(awayScore)
            rightLabels += awayScore
        }

        companion object {
            val boldFormat = TextFormat(Typeface.DEFAULT_BOLD, 14f, ThemeColors.ivory, Gravity.Center)
            val lightFormat = TextFormat(Typeface.DEFAULT, 14f, ThemeColors.smoke, Gravity.Center)
        }

        fun applyBoldFormat() {
            leftLabels.forEach {
                it.textFormat = boldFormat
            }

            rightLabels.forEach {
                it.textFormat = boldFormat
            }
        }

        fun applyLightFormat() {
            leftLabels.forEach {
                it.textFormat = lightFormat
            }

            rightLabels.forEach {
                it.textFormat = lightFormat
            }
        }

        /**
         * Clearing the stem drops the binding without marking the column dirty, since the setter
         * does that only for a non-null stem.
         */
        override fun onStemRefresh() {
            stem?.removeDelegate(this)
            stem = null
        }

    }
}
