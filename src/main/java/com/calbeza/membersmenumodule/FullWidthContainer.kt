/*
 * Sets itself to full width and hands child placement to flowLayoutRowMaxHeight with fixed numeric
 * arguments. It adds no children itself.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.flowLayoutRowMaxHeight

internal class FullWidthContainer(context: Context) : LayoutContainer(context) {

    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        layout = flowLayoutRowMaxHeight(0f, 0f, 2f, 0f, 5f)
    }

}
