package com.calbeza.lateralswitcher

import com.calbeza.gen6.data.Stem

/**
 * Delegate interface for managing selection state of [LateralSwitcherItem]s.
 */
interface ItemSelectionListener {

    /**
     * Whether the item can currently be selected by the user.
     */
    fun isSelectionEnabled(): Boolean

    /**
     * Called when an item is selected.
     *
     * @param item The [LateralSwitcherItem] that was selected.
     * @param itemStem The associated data stem for the selected item.
     */
    fun onItemSelected(item: LateralSwitcherItem, itemStem: Stem)

    /**
     * Called when an item has been prepared.
     *
     * @param item The [LateralSwitcherItem] that was prepared.
     */
    fun onItemPrepared(item: LateralSwitcherItem) {}

    /**
     * Called when an item is removed with its stem.
     */
    fun onItemRemoved(item: LateralSwitcherItem) {}

    /**
     * Called after a selected item's stem was refreshed away, once the selection is cleared.
     */
    fun onItemTapped(item: LateralSwitcherItem) {}

    /**
     * Called when all selections should be cleared.
     */
    fun onSelectionCleared()
}
