/*
 * A container that takes the full width of its parent and lays out its children in one horizontal
 * row fitted to that width.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout

internal class FullWidthRow(context: Context): LayoutContainer(context) {
    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        layout = horizontalLayout(fitWidth = true)
    }
}
