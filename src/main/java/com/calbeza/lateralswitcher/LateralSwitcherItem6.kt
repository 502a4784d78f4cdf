/*
 * Builds one row of a lateral switcher for a single stem: a participant indicator, a fixture names
 * view, a selection badge and a short score view, laid out horizontally at height 45. The stem
 * setter passes the stem to the children and registers this row as the stem's delegate.
 * createChildren appends children only once a stem is set, so the stem must be assigned first.
 * Taps toggle active, restyle the children and report the stem to the delegate; setExpanded and
 * reset replace the animation group that fades the indicator and slides the names.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App

class LateralSwitcherItem6(context: Context) : BaseLateralSwitcher(context) {

    /**
     * These objects supply start and end values for the tweens. The ForHide pair takes alpha from
     * 1 to 0 and x from 9 to 0, and the ForShow pair runs the reverse.
     */
    private object HiddenAlphaForHide : () -> Float {
        override fun invoke() = 0f
    }

    private object ShownAlphaForHide : () -> Float {
        override fun invoke() = 1f
    }

    private object ZeroXForHide : () -> Float {
        override fun invoke() = 0f
    }

    private object ShiftedXForHide : () -> Float {
        override fun invoke() = 9f
    }

    private object HiddenAlphaForShow : () -> Float {
        override fun invoke() = 0f
    }

    private object ShownAlphaForShow : () -> Float {
        override fun invoke() = 1f
    }

    private object ZeroXForShow : () -> Float {
        override fun invoke() = 0f
    }

    private object ShiftedXForShow : () -> Float {
        override fun invoke() = 9f
    }

    override var idealScaleFactor = 0f

    fun resetState() {
    }

    override var itemSelected = false
    override var animationGroup: AnimationGroup? = null

    /**
     * Moving registration from the old stem to the new one keeps a single stem calling back into
     * this row. The badge is rebuilt only when a stem was already set, because on first assignment
     * createChildren gives the badge its stem.
     */
    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this)
            value?.addDelegate(this)
            participantIndicator.stem = value
            contentView.stem = value
            shortPoints.stem = value
            val previous = field
            field = value
            if (previous != null) {
                replaceSelectionBadge()
            }
        }

    private var participantIndicator = ParticipantIndicator(context)
    override var delegate: ItemSelectionListener? = null
    override var active = false

    private var contentView = FixtureNamesView(context)

    /**
     * Built lazily from the stem and then cached. While stem is null it returns an empty string
     * without caching, and once cached it is not recomputed if the stem changes.
     */
    override var id: String = ""
        get() {
            if (field == "") {
                field = stem?.let { buildEventKey(it)} ?: return ""
            }
            return field
        }

    private var shortPoints = LateralScoreSwitcher(context)
    private var selectionBadge = SplitRowView(context)

    override fun setOffset(offsetX: Float, offsetY: Float) {

    }

    override fun setSpacing(spacing: Float) {

    }

    override fun handleSelection() {
        contentView.applyBoldFormat()
        shortPoints.applyBoldFormat()
        selectionBadge.useBoldFormat()
        itemSelected = true
    }

    override fun prepareSelection() {
        contentView.applyDimFormat()
        shortPoints.applyRegularFormat()
        selectionBadge.useRegularFormat()
        itemSelected = false
    }

    private var animationDuration = 0.2f

    override fun createChildren() {
        height = 45f
        // Width tracks usableWidth minus 25, e.g. 400 gives 375.
        App.addObserver(this) { width = it.usableWidth - 25f }
        layout = horizontalLayout()
        // Without a stem nothing is appended, and only the size, width observer and layout are in
        // place.
        val item = stem ?: return
        appendChild(participantIndicator)
        appendChild(contentView)
        selectionBadge.stem = item
        appendChild(selectionBadge)
        shortPoints.useShortPoints = true
        shortPoints.stem = item
        appendChild(shortPoints)
        // The first tap marks the row active and applies bold formatting; a second tap only clears
        // active. In both cases the delegate is told when a stem is set.
        tapHandler = setTapHandler@{
            if (!active) {
                active = true
                handleSelection()
            } else {
                active = false
            }
            stem?.let { delegate?.onItemSelected(this, it) }
        }
    }

    override fun onDetachedFromWindow() {
        // Setting the stem to null through its setter unregisters this row once it has left its
        // parent.
        if (parent == null) {
            stem = null
        }
        super.onDetachedFromWindow()
    }

    override fun setExpanded(expanded: Boolean) {
        participantIndicator.includeInLayout = false
        // Expanding makes the indicator invisible and puts the names at x 0 at once. Collapsing
        // builds tweens over animationDuration, and when the slide ends a layout is scheduled and
        // marked pending.
        if (expanded) {
            participantIndicator.alpha = 0f
            contentView.x = 0f
        } else {
            animationGroup?.start()
            animationGroup = AnimationGroup(
                animations = *arrayOf(
                    tween({ participantIndicator.alpha = it }, ShownAlphaForHide, HiddenAlphaForHide::invoke, animationDuration),
                    tween({ contentView.x = it }, ShiftedXForHide, ZeroXForHide::invoke, animationDuration).onComplete {
                        scheduleLayout()
                        markLayoutPending()
                    })
            )
        }
    }

    override fun reset() {
        participantIndicator.includeInLayout = true
        animationGroup?.start()
        animationGroup = AnimationGroup(
            animations = *arrayOf(
                tween({ participantIndicator.alpha = it }, HiddenAlphaForShow::invoke, ShownAlphaForShow::invoke, animationDuration),
                tween({ contentView.x = it }, ZeroXForShow::invoke, ShiftedXForShow::invoke, animationDuration).onComplete {
                    scheduleLayout()
                    markLayoutPending()
                }
            )
        )
    }

    private fun replaceSelectionBadge() {
        selectionBadge.detach()
        selectionBadge = SplitRowView(context)
        stem?.let { selectionBadge.stem = it }
        // Index 2 puts the new badge back after the indicator and names view, in the order
        // createChildren appends them.
        insertChild(selectionBadge, 2)
    }

}
