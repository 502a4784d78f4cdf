/*
 * A single-method contract for objects that can be refreshed on demand.
 */
package com.calbeza.lateralswitcher

interface Refreshable {
    fun refresh()
}
