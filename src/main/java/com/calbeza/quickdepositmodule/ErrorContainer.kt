package com.calbeza.quickdepositmodule

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.verticalLayout

/**
 * Holder of QuickDepositSection's message below the amount row: its children stacked top to bottom, and as tall
 * as they are once laid out, so the section can grow it from 1 to that height (and shrink it away again).
 */
class ErrorContainer(context: Context) : LayoutContainer(context) {
    init {
        layout = verticalLayout()
    }
}
