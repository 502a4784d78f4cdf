/*
 * Lateral switcher entry that shows a label, an icon view and a badge for one stem and reports
 * taps to a selection listener. Assigning the stem moves the delegate registration and pushes the
 * stem into all three child views, and the id is derived lazily from the stem. Collapsing and
 * reset run opposing tweens on label alpha and icon x, and layout is scheduled when the icon tween
 * finishes.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App

class LateralSwitcherItem2(context: Context) : BaseLateralSwitcher(context) {
    override var active: Boolean = false
    override var animationGroup: AnimationGroup? = null
    override var delegate: ItemSelectionListener? = null
    /**
     * Built on first read from buildEventKey of the current stem and then cached; an empty value
     * counts as not built, so the getter retries while no stem is set or the key is null.
     */
    override var id: String = ""
        get() {
            if (field != "") {
                return field
            }

            stem?.let { stem ->
                field = buildEventKey(stem) ?: ""
            }

            return field
        }
    override var itemSelected = false
    override var idealScaleFactor = 0f
    override var stem: Stem? = null
        set(value) {
            // Unregisters from the previous stem before registering on the new one, so the item
            // listens to one stem at a time.
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
            labelView.stem = stem
            iconView.stem = stem
            badgeView.stem = stem
        }

    private var labelView = LateralSwitcher4(context)
    private var iconView = FixtureNamesView(context)
    private var badgeView = ScoreLateralView(context)

    private var animationDuration = 0.2f

    override fun setExpanded(value: Boolean) {
        // Both branches take the label out of the layout; expanding only hides it at once, while
        // collapsing tweens label alpha between 1 and 0 and icon x between 9 and 0, the reverse of
        // reset.
        labelView.includeInLayout = false
        if (value) {
            labelView.alpha = 0f
        } else {
            animationGroup?.cancel()
            animationGroup = AnimationGroup(
                animations = *arrayOf(
                    tween({ labelView.alpha = it }, { 1f }, { 0f }, animationDuration),
                    tween({ iconView.x = it }, { 9f }, { 0f }, animationDuration)
                        .onComplete {
                            scheduleLayout()
                            markLayoutPending()
                        }
                )
            )
        }
    }

    override fun handleSelection() {
        iconView.applyBoldFormat()
        badgeView.applyBoldFormats()
        itemSelected = true
    }

    override fun setOffset(offset: Float, pivot: Float) {}
    override fun setSpacing(value: Float) {}

    override fun prepareSelection() {
        iconView.applyDimFormat()
        badgeView.applyPlainFormats()
        itemSelected = false
    }

    override fun createChildren() {
        height = 44.0f

        App.addObserver(this) { width = (it.usableWidth - 25).toFloat() }

        layout = horizontalLayout(fitWidth = true)

        appendChild(labelView)
        appendChild(iconView)
        appendChild(badgeView)

        // The first tap marks the item active and applies the bold formats; a second tap only
        // clears active, and the listener is told on every tap while a stem is set.
        tapHandler = setTapHandler@{
            if (!active) {
                active = true
                handleSelection()
            } else {
                active = false
            }
            stem?.let { stem -> delegate?.onItemSelected(this, stem) }
        }
    }

    override fun onDetachedFromWindow() {
        // The stem, and with it the delegate registration, is dropped only when the item has no
        // parent.
        if (parent == null) {
            stem = null
        }
        super.onDetachedFromWindow()
    }

    override fun reset() {
        labelView.includeInLayout = true
        animationGroup?.cancel()
        animationGroup = AnimationGroup(
            animations = *arrayOf(
                tween({ labelView.alpha = it }, { 0f }, { 1f }, animationDuration),
                tween({ iconView.x = it }, { 0f }, { 9f }, animationDuration)
                    .onComplete {
                        scheduleLayout()
                        markLayoutPending()
                    }
            )
        )
    }
}
