/*
 * Full-width container that stacks its children vertically with a 4-unit top inset and adds no
 * children itself.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout

internal class PaddedContainer(context: Context) : LayoutContainer(context) {

    override fun createChildren() {
        layout = verticalLayout(top = 4f)
        percentWidth = WidthFraction.Full.value
    }
}
