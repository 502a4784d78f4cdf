package com.calbeza.sportsbook

import android.os.Bundle
import android.os.Looper
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import org.robolectric.RuntimeEnvironment
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.StartupScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.content.Context
import com.calbeza.mainmodule.MainScreen

/** The settings screen is a debug build's (AppConfig.IS_DEBUG): its startup options link to it. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun settingsOpenedAtStartKeepTheClearSwitchAndTheNextStartWipesTheStoredSettings() {
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("com.calbeza.gen6.util.UserPreferences", Context.MODE_PRIVATE)
        stored.edit().putString("kept", "1").commit()
        start.networkUp()
        // What resumeSetup shows in a debug build (IS_DEBUG is false in this release build): played here.
        val screen = start.await { start.find<StartupScreen>() }!!
        StartupScreen::class.java.getDeclaredMethod("showDebugOptions").apply { isAccessible = true }.invoke(screen)
        start.tap(start.views(screen).filterIsInstance<LabelView>().first { it.text == "Settings" })
        val opened = shadowOf(start.activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, opened.component?.className)
        // Restored after process death, the screen is built again from its saved state.
        val saved = Bundle()
        Robolectric.buildActivity(SettingsActivity::class.java, opened).setup().saveInstanceState(saved).pause().stop().destroy()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, opened).setup(saved).get()
        shadowOf(Looper.getMainLooper()).idle()

        val fragment = activity.supportFragmentManager.findFragmentById(999) as PreferenceFragmentCompat
        assertEquals("Version: 8.0.2.331-us", fragment.findPreference<androidx.preference.Preference>("settings_version")!!.title)
        fragment.findPreference<SwitchPreferenceCompat>("settings_clear")!!.performClick()
        // Kept in the default preferences, where UserPreferences reads it at start; backing out goes on with the setup.
        UserPreferences.initialize(RuntimeEnvironment.getApplication())
        assertTrue(UserPreferences.shouldClearSettings())
        assertTrue(activity.isFinishing)
        assertNotNull(start.await { Unit.takeIf { "Settings" !in start.texts() } })

        // The main screen of the next start acts on it.
        val next = MainScreen(start.activity)
        start.activity.setContentView(next)
        next.onAttachedToParent()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, stored.getString("kept", null))
    }
}
