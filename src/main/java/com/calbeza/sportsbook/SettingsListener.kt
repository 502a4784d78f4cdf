/*
 * Callback the settings screen uses to ask for settings to be cleared.
 */
package com.calbeza.sportsbook

interface SettingsListener {
    fun onClearSettings()
}
