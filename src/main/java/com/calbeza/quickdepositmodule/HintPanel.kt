package com.calbeza.quickdepositmodule

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer

/**
 * The space left of the deposit controls in QuickDepositPanel; the panel fades it with alpha as
 * the controls open and close.
 */
class HintPanel(context: Context) : LayoutContainer(context) {
    override fun createChildren() {
        markTransparent()
    }
}
