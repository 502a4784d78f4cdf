/*
 * Callbacks an entry uses to report taps, loads and heading restyling.
 */
package com.calbeza.racingswitcher

interface SwitcherListener2 {

    fun onItemTapped(item: SwitchItem)

    fun onItemLoaded(item: SwitchItem)

    fun refreshHeadingFormat()
}
