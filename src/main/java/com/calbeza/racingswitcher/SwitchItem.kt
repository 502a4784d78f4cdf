/*
 * Contract for a switcher entry: a page key plus hooks for selecting and deselecting it.
 */
package com.calbeza.racingswitcher

import com.calbeza.gen6.ui.LayoutItem
import com.calbeza.gen6.ui.StemAware

interface SwitchItem : LayoutItem, StemAware {

    var pageData: String

    fun onSelected()

    fun onDeselected()
}
