/*
 * Layout item contract that adds a single refresh2 hook, with no parameters or result.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.ui.LayoutItem

interface MenuItemListener : LayoutItem {

    fun refresh2()
}
