/*
 * Contract for a view element with spacing and visibility that takes a layout container, a style,
 * raw bytes or text, and registers or removes ValidatedLayout listeners.
 */
package com.calbeza.gen6.data

import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WebViewContainer

interface Viewable {

    var spacing: Float
    var isVisible: Boolean

    fun setLayout(layout: WebViewContainer)
    fun setStyle(style: LayoutStyle)
    fun setData(bytes: ByteArray)
    fun setText(value: String)
    fun addListener(listener: ValidatedLayout)
    fun removeListener(listener: ValidatedLayout)
}
