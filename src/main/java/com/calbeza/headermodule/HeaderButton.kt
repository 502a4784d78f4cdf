/*
 * Sizes a button 24 high to its formatter width plus 10, clamped between 58 and 96; a width of 60
 * gives 70.
 */
package com.calbeza.headermodule

import android.content.Context
import com.calbeza.gen6.ui.ContextualView

class HeaderButton(context: Context) : ContextualView(context) {

    override fun onLayoutRequested() {
        height = 24f
        val padding = formatter.width + 10 
        width = when {
            padding > 96 -> 96f
            padding > 58 -> padding.toFloat()
            else -> 58f
        }
    }
}
