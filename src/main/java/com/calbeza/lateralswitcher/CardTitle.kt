/*
 * Declares a switcher item's title contract: text, underline color and visibility, forced scale,
 * and layout hooks.
 */
package com.calbeza.lateralswitcher

import com.calbeza.gen6.ui.ArgbColor

interface CardTitle: LateralSwitcherItem {

    fun refreshDisplay() {}
    fun applyLayout()
    fun resetState()

    var text: String
    var setUnderLine: Boolean
    var lineColor: ArgbColor
    var hideUnderLine: Boolean
    var enforcedScaleFactor: Float

}
