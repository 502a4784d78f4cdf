package com.calbeza.gen6.ui

/**
 * Hooks for child changes, and for animating X, Y, width, height or opacity between a start and
 * end item with a Float argument.
 */
interface LayoutCallbacks {
    fun onChildAdded(parent: LayoutItem, child: LayoutItem)
    fun onChildRemoved(parent: LayoutItem, child: LayoutItem)
    fun onChildResized(child: LayoutItem, widthDelta: LayoutItem)
    fun onChildMoved(child: LayoutItem, positionDelta: LayoutItem)
    fun onChildSwapped(child: LayoutItem, parentLP: LayoutItem)
    fun animateX(start: LayoutItem, end: LayoutItem, parentL: Float)
    fun animateY(start: LayoutItem, end: LayoutItem, parentL: Float)
    fun animateWidth(start: LayoutItem, end: LayoutItem, parentL: Float)
    fun animateHeight(start: LayoutItem, end: LayoutItem, parentL: Float)
    fun animateOpacity(start: LayoutItem, end: LayoutItem, parentL: Float)
}
