package com.calbeza.lateralswitcher

/**
 * Callbacks from a lateral switcher to its host.
 */
interface SwitcherListener {

    fun onSwitchRequested()

    fun onRefreshRequested()

    fun onDismissed()

    /**
     * Passes the new title text.
     */
    fun onTitleChanged(title: String)

    fun onSelectionCleared()

}
