/*
 * A full-width container that arranges its children horizontally and adds no children of its own.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout

internal class FullWidthContainer(context: Context) : LayoutContainer(context) {
    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        layout = horizontalLayout()
    }
}
