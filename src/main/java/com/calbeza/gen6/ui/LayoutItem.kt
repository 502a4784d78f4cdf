package com.calbeza.gen6.ui

import android.view.ViewGroup
import com.calbeza.gen6.validation.Nestable

/**
 * Sizing and position contract for views that take part in container layout; only items with
 * includeInLayout are meant to be placed.
 */
interface LayoutItem {
    var includeInLayout: Boolean

    var width: Float
    var widthInt: Int
    var height: Float
    var heightInt: Int

    var percentWidth: Float
    var staticWidth: Int

    var x: Float
    var y: Float

    var parent: LayoutItem?

    fun <T> insertChild(child: T, index: Int) where T: ViewGroup, T: Nestable, T: LayoutItem, T: LayoutParticipant

    fun <T> appendChild(child: T) where T: ViewGroup, T: Nestable, T: LayoutItem, T: LayoutParticipant

    fun <T> removeChild(child: T) where T: ViewGroup, T: LayoutItem, T: LayoutParticipant

    val children: Array<LayoutItem>
}
