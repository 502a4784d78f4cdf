/*
 * Container that lays its children out in a row and spans the full available width, both set when
 * children are created.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout

internal class FullWidthPanel(context: Context) : LayoutContainer(context) {

    override fun createChildren() {
        layout = horizontalLayout()
        percentWidth = WidthFraction.Full.value
    }
}
