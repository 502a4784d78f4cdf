/*
 * Card that sets RacingLateralSwitcher as its switcher class before the inherited child creation
 * runs.
 */
package com.calbeza.cardstack

import android.content.Context
import com.calbeza.lateralswitcher.RacingLateralSwitcher

class LateralSwitcherView(context: Context) : EmptyCard(context) {
    override fun createChildren() {
        switcherClass = RacingLateralSwitcher::class
        super.createChildren()
    }
}
