package com.calbeza.lateralswitcher

/**
 * Callbacks from a lateral switcher to its host.
 */
interface SwitcherListener {

    fun onSwitchRequested() {}

    fun onRefreshRequested() {}

    fun onDismissed() {}

    /**
     * Passes the new title text.
     */
    fun onTitleChanged(title: String) {}

    fun onSelectionCleared() {}

    /** An item was picked from the menu; the card loads its page data. */
    fun switcherSelected(pageData: String) {}

    /** The menu opened. */
    fun switcherOpened() {}

    /** The menu's cross was tapped. */
    fun dismissTapped() {}

}
