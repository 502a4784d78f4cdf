package com.calbeza.racingnavbar

/**
 * Delegate to handle input events from the nav bar.
 */
interface RacingNavBarDelegate {
    /**
     * The selected flag lets one callback report both selecting and deselecting an item.
     */
    fun onItemSelected(item: NavBarItem, selected: Boolean)
}
