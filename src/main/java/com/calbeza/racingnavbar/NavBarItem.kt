package com.calbeza.racingnavbar

import com.calbeza.gen6.ui.LayoutItem
import com.calbeza.gen6.ui.StemAware

/**
 * Items a nav bar lays out; pageData identifies the page each selects.
 */
interface NavBarItem : LayoutItem, StemAware {

    fun layoutItem(x: Float, y: Float, maxWidth: Float) {}

    fun setSlideOffset(slideOffset: Float) {}

    /** Follows the bar's scroll, given the width and spacing of the item before it. */
    fun applyTransition(offset: Float, previousItemWidth: Float, previousItemPadding: Float) {}

    fun onShow()

    fun onHide() {}

    var active: Boolean

    var pageData: String
}
