/*
 * Container that spans the full available width and stacks its children vertically, with a bottom
 * value of 15 given to the vertical layout.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout

internal class BottomPaddedPanel(context: Context) : LayoutContainer(context) {

    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        layout = verticalLayout(bottom = 15f)
    }
}
