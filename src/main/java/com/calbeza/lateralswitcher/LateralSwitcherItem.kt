/*
 * The contract for switcher items, combining layout and stem awareness with selection state. Its
 * default onStemRefresh unregisters from App and the stem. Then, for ValidatedLayout items that
 * have a delegate, it starts the animation group. An unselected item is detached. A selected item,
 * when SportsConfiguration is enabled, may be dimmed and locked, and the delegate is notified.
 */
package com.calbeza.lateralswitcher

import com.calbeza.gen6.data.SportsConfiguration
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.LayoutItem
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.validation.Nestable
import com.calbeza.sportsbook.App

interface LateralSwitcherItem : LayoutItem, StemAware {

    var active: Boolean
    var id: String
    var itemSelected: Boolean
    var delegate: ItemSelectionListener?
    var animationGroup: AnimationGroup?
    var idealScaleFactor: Float

    fun highlight() {}
    fun prepareSelection()
    fun reset()
    fun setOffset(dx: Float, dy: Float) {}
    fun setExpanded(expanded: Boolean)
    fun setSpacing(topMargin: Float)
    /** Shows the item as the selected one. */
    fun handleSelection() {}

    override fun onStemRefresh() {
        // The sibling count is read before the stem is cleared, because the stem reference is gone
        // afterwards.
        val length = stem?.parent?.visibleChildren?.size ?: 0
        (this as Nestable).apply { App.removeObserver(this) }
        if (stem != null) {
            this.stem?.removeDelegate(this)
            this.stem = null
        }
        (this as? ValidatedLayout)?.apply {
            val selectionDelegate = delegate ?: return
            animationGroup?.start()
            if (!itemSelected) {
                if (selectionDelegate.isSelectionEnabled()) {
                    notifyPather()
                }
                detach()
            } else if (SportsConfiguration.isEnabled()) {
                // Dimming needs more than one visible sibling: alpha tweens from 1 to 0.2, input
                // is disabled and the item is added to LateralSwitcher.visitedTopics.
                if (selectionDelegate.isSelectionEnabled() && length > 1) {
                    this@LateralSwitcherItem.prepareSelection()
                    tween(setter = { alpha = it }, from = { 1f }, to = { 0.2f })
                    this.userInteractionEnabled = false
                    LateralSwitcher.visitedTopics.add(this@LateralSwitcherItem)
                }
                // The delegate is told that the selection was cleared before it is told of the
                // tap.
                selectionDelegate.onSelectionCleared()
                selectionDelegate.onItemTapped(this@LateralSwitcherItem)
            }
        }
    }
}
