package com.calbeza.gen6.ui

/**
 * Alignment operations that place an item relative to a target item; the Float argument is an
 * offset or gap.
 */
interface LayoutCallbacks {
    fun alignRight(target: LayoutItem, item: LayoutItem)
    fun align(target: LayoutItem, item: LayoutItem)
    fun placeBelow(target: LayoutItem, item: LayoutItem)
    fun centerVertically(target: LayoutItem, item: LayoutItem)
    fun alignYToBottom(target: LayoutItem, item: LayoutItem)
    fun fillHeightFromOffset(target: LayoutItem, item: LayoutItem, offset: Float)
    fun fillWidthFromOffset(target: LayoutItem, item: LayoutItem, offset: Float)
    fun placeBelow(target: LayoutItem, item: LayoutItem, offset: Float)
    fun alignXToRight(target: LayoutItem, item: LayoutItem, offset: Float)
    fun alignYToBottom(target: LayoutItem, item: LayoutItem, offset: Float)
}
