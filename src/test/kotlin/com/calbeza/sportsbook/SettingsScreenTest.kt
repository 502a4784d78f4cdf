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
import android.content.Context
import com.calbeza.mainmodule.MainScreen
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    @Test
    fun clearSettingsIsKeptClosesTheScreenAndTheNextStartWipesTheStoredSettings() {
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("com.calbeza.gen6.util.UserPreferences", Context.MODE_PRIVATE)
        stored.edit().putString("kept", "1").commit()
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

        // The main screen of the next start acts on it.
        ShadowChoreographer.setPaused(true) // the splash spinner posts frames without end
        val app = Robolectric.buildActivity(AppDelegate::class.java).setup().get()
        val screen = MainScreen(app)
        app.setContentView(screen)
        screen.onAttachedToParent()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, stored.getString("kept", null))
    }
}
