package com.calbeza.lateralswitcher

/**
 * A single refresh() call with no arguments, visible only inside this module.
 */
internal interface Refreshable {
    fun refresh()
}
