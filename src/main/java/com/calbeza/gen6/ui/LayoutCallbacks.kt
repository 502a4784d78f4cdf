package com.calbeza.gen6.ui

/**
 * Alignment operations that place an item relative to a target item; the Float argument is an
 * offset or gap.
 */
interface LayoutCallbacks {
    fun alignRight(parent: LayoutItem, child: LayoutItem)
    fun align(parent: LayoutItem, child: LayoutItem)
    fun placeBelow(child: LayoutItem, widthDelta: LayoutItem)
    fun centerVertically(child: LayoutItem, positionDelta: LayoutItem)
    fun onChildSwapped(child: LayoutItem, parentLP: LayoutItem)
    fun animateX(start: LayoutItem, end: LayoutItem, parentL: Float)
    fun animateY(start: LayoutItem, end: LayoutItem, parentL: Float)
    fun placeBelow(start: LayoutItem, end: LayoutItem, parentL: Float)
    fun animateHeight(start: LayoutItem, end: LayoutItem, parentL: Float)
    fun alignYToBottom(start: LayoutItem, end: LayoutItem, parentL: Float)
}
