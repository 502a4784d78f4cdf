package com.calbeza.racingnavbar

import com.calbeza.gen6.ui.LayoutItem
import com.calbeza.gen6.ui.StemAware

/**
 * Items a nav bar lays out; pageData identifies the page each selects.
 */
interface NavBarItem : LayoutItem, StemAware {

    fun layoutItem(x: Float, y: Float, maxWidth: Float) {}

    fun setSlideOffset(slideOffset: Float) {}

    fun onShow()

    fun onHide() {}

    var active: Boolean

    var pageData: String
}
