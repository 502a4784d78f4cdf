/*
 * Listener interface with one callback for adding and one for removing a NavBarItem.
 */
package com.calbeza.racingnavbar

interface NavBarItemListener {

    fun onItemAdded(item: NavBarItem)

    fun onItemRemoved(item: NavBarItem)
}
