/*
 * Sets itself up in createChildren as a full-width container with a vertical layout, using 4f
 * spacing and 14f at the bottom.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout

internal class FullWidthSection(context: Context) : LayoutContainer(context) {

    override fun createChildren() {
        layout = verticalLayout(spacing = 4f, bottom = 14f)
        percentWidth = WidthFraction.Full.value
    }
}
