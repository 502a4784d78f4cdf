/*
 * Row with a toggle switch for skipping bet confirmation: the start state comes from user
 * preferences, and each tap flips the switch and sends the new value to the data source.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.util.BoolPreferenceKey
import com.calbeza.gen6.util.UserPreferences

class SkipConfirmBetItem(context: Context) : MembersMenuButton(context), SwitchButtonHolder {

    override var switchButton = ToggleSwitch(context)
    private var skipEnabled: Boolean = false
    private var pendingUpdate: Boolean = false
    /**
     * Cleared when creation loads the preference; on a later window attach it is set again and
     * re-creation is requested, so the preference is read again.
     */
    private var needsSettingsLoad = true


    override fun createChildren() {

        super.createChildren()

        appendChild(switchButton)
        switchButton.tapHandler = {

            pendingUpdate = true
            setSkipEnabled(!skipEnabled)
            DataRegistry.dataSource?.setSkipConfirmBet(skipEnabled)
        }
    }

    override fun onCreateChildren() {

        super.onCreateChildren()
        if (needsSettingsLoad) {
            needsSettingsLoad = false
            setSkipEnabled(UserPreferences.getBooleanPref(BoolPreferenceKey.SKIP_CONFIRM_BET_ENABLED) ?: false)
            pendingUpdate = true
        }
    }

    override fun onAttachedToWindow() {

        super.onAttachedToWindow()
        if (needsSettingsLoad) return
        needsSettingsLoad = true
        markNeedsCreate()
    }

    override fun onLayoutRequested() {

        // Puts the switch's right edge 25 in from the row's right edge.
        switchButton.x = width - 25 - switchButton.width
        alignOps.centerVertically(this, switchButton)
    }

    private fun setSkipEnabled(value: Boolean) {

        // An unchanged value returns early, so the switch is not touched.
        if (skipEnabled == value) return
        skipEnabled = value
        return when {
            pendingUpdate -> {
                if (value) switchButton.animateOn() else switchButton.animateOff()
            }
            else -> {
                // Here turning on is instant, but turning off still animates.
                if (value) switchButton.setOnImmediately() else switchButton.animateOff()
            }
        }
    }
}
