/*
 * Builds one row of a lateral switcher from three child views (header indicator, fixture names,
 * footer text) laid out horizontally and bound to a single Stem. Assigning `stem` moves this row's
 * delegate registration from the old Stem to the new one and passes the Stem to all three
 * children. A tap toggles `active`, applies bold formatting on activation and reports the Stem to
 * `delegate`. `setExpanded(false)` and `reset` each store an animation group of the same two
 * tweens with their end values swapped, and the next of these calls starts the stored group before
 * replacing it.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App

internal class LateralSwitcherItem4(context: Context) : BaseLateralSwitcher(context) {

    private var headerView = ParticipantIndicator(context)

    private var contentView = FixtureNamesView(context)

    private var footerView = SwitcherTextCell(context)

    /**
     * An empty string means the key is not yet cached, so each read retries `buildEventKey` until
     * it returns a non-null key, or returns "" while `stem` is null.
     */
    override var id: String = ""
        get() {
            if (field != "") {
                return field
            }
            val stem = stem ?: return ""
            field = buildEventKey(stem) ?: ""
            return field
        }
        set(value) {
            field = value
        }

    override var stem: Stem? = null
        set(value) {
            // The old Stem is read from `field` before it is overwritten, so its delegate is
            // removed before the new Stem registers this row.
            field?.removeDelegate(this)
            value?.addDelegate(this)
            headerView.stem = value
            contentView.stem = value
            footerView.stem = value
            field = value
        }

    override var active = false
    override var idealScaleFactor = 0f
    override var itemSelected = false
    override var animationGroup: AnimationGroup? = null
    override var delegate: ItemSelectionListener? = null

    private var animationDuration = 0.2f

    override fun setOffset(x: Float, y: Float) {}

    override fun setSpacing(spacing: Float) {}

    override fun createChildren() {
        height = 45f

        App.addObserver(this) {
            // Width follows the app's usable width on every notification, e.g. 400 gives 375.
            width = it.usableWidth - 25
        }

        layout = horizontalLayout(centerVertically = true)

        appendChild(headerView)
        appendChild(contentView)
        appendChild(footerView)

        // Each tap flips `active`, but only the change to true calls `handleSelection`; the
        // delegate is told on both changes whenever a Stem is set.
        tapHandler = {
            if (!active) {
                active = true
                handleSelection()
            } else {
                active = false
            }
            stem?.let {
                delegate?.onItemSelected(this, it)
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Clearing `stem` only when the row has no parent runs the setter, which removes this row
        // from its Stem's delegates.
        if (parent == null) {
            stem = null
        }
        super.onDetachedFromWindow()
    }

    override fun setExpanded(expanded: Boolean) {
        // In both branches the header stays visible but is left out of layout; `reset` puts it
        // back in.
        headerView.includeInLayout = false
        if (expanded) {
            headerView.alpha = 0f
        } else {
            // The group built below is only stored here; the next call to `setExpanded(false)` or
            // `reset` starts it.
            animationGroup?.start()

            animationGroup = AnimationGroup(
                animations = *arrayOf(
                    tween({ headerView.alpha = it }, { 1f }, { 0f }, animationDuration),
                    tween({ contentView.x = it }, { 9f }, { 0f }, animationDuration).onComplete {
                        // Layout is marked dirty and requested once the content slide ends, so the
                        // row lays out again with the header excluded.
                        markLayoutDirty()
                        onLayoutRequested()
                    }
                )
            )
        }
    }

    override fun handleSelection() {
        contentView.applyBoldFormat()
        footerView.applyBoldFormat()
        itemSelected = true
    }

    override fun prepareSelection() {
        contentView.applyDimFormat()
        footerView.applyRegularFormat()
        itemSelected = false
    }

    override fun reset() {
        headerView.includeInLayout = true
        animationGroup?.start()

        animationGroup = AnimationGroup(
            animations = *arrayOf(
                tween({ headerView.alpha = it }, { 0f }, { 1f }, animationDuration),
                tween({ contentView.x = it }, { 0f }, { 9f }, animationDuration).onComplete {
                    markLayoutDirty()
                    onLayoutRequested()
                }
            )
        )
    }
}
