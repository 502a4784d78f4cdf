package com.calbeza.sportsbook

import android.os.Looper
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import org.robolectric.RuntimeEnvironment
import com.calbeza.gen6.util.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// App (the manifest's Application) does not build yet, so the framework Application hosts the screen.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsScreenTest {

    @Test
    fun clearSettingsIsKeptAndClosesTheScreen() {
        var backedOut = false
        SettingsActivity.onBackPressedCallback = { backedOut = true }
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val fragment = activity.supportFragmentManager.findFragmentById(999) as PreferenceFragmentCompat
        val clear = fragment.findPreference<SwitchPreferenceCompat>("settings_clear")!!
        assertEquals("Version: 8.0.2.331-us", fragment.findPreference<androidx.preference.Preference>("settings_version")!!.title)
        clear.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The switch is stored in the default preferences, where UserPreferences reads it at start.
        UserPreferences.initialize(RuntimeEnvironment.getApplication())
        assertTrue(UserPreferences.shouldClearSettings())
        assertTrue(backedOut)
        assertTrue(activity.isFinishing)
    }
}
