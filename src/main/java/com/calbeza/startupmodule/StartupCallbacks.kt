/*
 * Callbacks for when the welcome view is shown, hidden or reset.
 */
package com.calbeza.startupmodule

interface StartupCallbacks {
    fun onWelcomeShown()
    fun onWelcomeHidden()
    fun onWelcomeReset()
}
