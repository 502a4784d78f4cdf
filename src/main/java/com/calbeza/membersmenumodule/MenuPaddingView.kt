/*
 * A childless container that only sets full width and a vertical layout whose one nonzero argument
 * is 15.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout

class MenuPaddingView(context: Context) : LayoutContainer(context) {

    override fun createChildren() {

        percentWidth = WidthFraction.Full.value
        layout = verticalLayout(0f,0f,0f, 15f)

    }

}
