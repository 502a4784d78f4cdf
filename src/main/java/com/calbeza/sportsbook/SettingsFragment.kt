/*
 * Builds the settings screen in code instead of from XML. A settings category holds a switch that
 * asks the delegate to clear settings when it is clicked, and a version category holds a plain
 * entry with no listener. The constructor supplies the delegate, and each click on the switch
 * calls it.
 */
package com.calbeza.sportsbook

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

class SettingsFragment(private val delegate: SettingsListener) : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = preferenceManager.context
        preferenceScreen = preferenceManager.createPreferenceScreen(context).apply {

            val category = PreferenceCategory(context).apply {
                key = "settings_category"
                title = "Northwind Settings"
            }
            // The category joins the screen before it gets children, so they attach to a hierarchy
            // that already has a preference manager.
            addPreference(category)
            category.addPreference(SwitchPreferenceCompat(context).apply {
                key = "settings_clear"
                title = "Clear settings"
                onPreferenceClickListener = Preference.OnPreferenceClickListener { onClearPreferenceClick(it) }
            })

            val versionCategory = PreferenceCategory(context).apply {
                key = "settings_version_category"
                title = "Version"
            }
            addPreference(versionCategory)
            versionCategory.addPreference(Preference(context).apply {
                key = "settings_version"
                title = "Version: 8.0.2.331-us"
            })
        }
    }

    /**
     * Ignores the clicked preference and returns true, so the click counts as handled.
     */
    private fun onClearPreferenceClick(preference: Preference): Boolean = preference.run {
        delegate.onClearSettings()
        true
    }
}
