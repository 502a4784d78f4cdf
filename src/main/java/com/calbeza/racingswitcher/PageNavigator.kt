/*
 * Callbacks for opening a page by its data string, plus close, refresh and menu actions.
 */
package com.calbeza.racingswitcher

interface PageNavigator {

    fun openPage(pageData: String)

    fun onClose()

    fun onRefresh()

    fun onOpenMenu()

    /** The switcher's menu opened. */
    fun onSwitcherOpened()

}
