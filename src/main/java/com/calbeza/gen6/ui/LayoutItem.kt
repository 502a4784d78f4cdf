/*
 * Describes a node in the layout tree: its size as float and int, a percent or fixed width,
 * position, parent link, and operations that insert, append or remove children which are also
 * ViewGroups and layout participants.
 */
package com.calbeza.gen6.ui

import android.view.ViewGroup
import com.calbeza.gen6.validation.Nestable

interface LayoutItem {
    var includeInLayout: Boolean

    var width: Float
    var widthInt: Int
    var height: Float
    var heightInt: Int

    var percentWidth: Float
    var staticWidth: Int

    fun getX(): Float
    fun setX(x: Float)
    fun getY(): Float
    fun setY(y: Float)

    var parent: LayoutItem?

    fun <T> insertChild(child: T, index: Int) where T: ViewGroup, T: Nestable, T: LayoutItem, T: LayoutParticipant

    fun <T> appendChild(child: T) where T: ViewGroup, T: Nestable, T: LayoutItem, T: LayoutParticipant

    fun <T> removeChild(child: T) where T: ViewGroup, T: LayoutItem, T: LayoutParticipant

    val children: Array<LayoutItem>
}

// Position as a property on any LayoutItem; views get it from View's own getX/getY, which they override.
var LayoutItem.x: Float
    get() = getX()
    set(value) = setX(value)

/**
 * Follows the same pattern as x, mapping y to getY and setY.
 */
var LayoutItem.y: Float
    get() = getY()
    set(value) = setY(value)
