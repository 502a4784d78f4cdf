/*
 * Callbacks for item selection, cleared selection and item removal in the switcher.
 */
package com.calbeza.lateralswitcher

import com.calbeza.gen6.data.Stem

interface SwitcherListener2 {
    fun onItemSelected2(item: LateralSwitcherItem, itemStem: Stem)
    fun onSelectionCleared2()
    fun onItemRemoved(item: LateralSwitcherItem)
}
