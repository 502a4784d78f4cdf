package com.calbeza.tabbarmodule

/**
 * Callbacks a delegate implements to select or reset the Sports tab.
 */
interface SportsTabCallbacks {

    fun onSportsSelected(me: SportsTab)

    fun resetSports()

}
