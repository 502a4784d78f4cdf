/*
 * Callbacks for a menu item being opened or closed.
 */
package com.calbeza.membersmenumodule

interface MenuItemListener2 {

    fun onItemOpened()

    fun onItemClosed()

}
