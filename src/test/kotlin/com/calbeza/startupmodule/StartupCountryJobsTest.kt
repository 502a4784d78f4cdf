package com.calbeza.startupmodule

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.mainmodule.MainScreen
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.sportsbook.PermissionType
import com.calbeza.sportsbook.SplashView
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetwork
import standin.Endpoint
import standin.StandInServer

/** A fix in a country the app config marks restricted: the restricted screen. */
@RunWith(RobolectricTestRunner::class)
class RestrictedScreenTest {
    private val start = Startup(granted = false)
    @After fun stop() = start.server.stop()

    @Test
    fun franceIsRestricted() {
        start.networkUp()
        assertNotNull(start.await { start.find<LocationSetupView>() })
        start.fix(48.85, 2.35)
        start.tap(start.find<LocationSetupView>()!!.primaryButton)
        start.grantLocation()
        start.fix(48.85, 2.35)
        assertNotNull(start.await(15_000) { start.find<StartupScreenView>() })
        assertNotNull(start.showing("Online betting is not available in your area."))
    }
}

/** A confirmed fix in a country with a welcome page: the page from the stand-in after "Location confirmed". */
@RunWith(RobolectricTestRunner::class)
class WelcomePageTest {
    private val start = Startup(granted = false, site = "/gb")
    @After fun stop() = start.server.stop()

    @Test
    fun britainGetsItsWelcomePage() {
        start.networkUp()
        assertNotNull(start.await { start.find<LocationSetupView>() })
        start.fix(51.5, -0.12)
        start.tap(start.find<LocationSetupView>()!!.primaryButton)
        start.grantLocation()
        start.fix(51.5, -0.12)
        assertNotNull(start.await(15_000) { start.texts().takeIf { "Location confirmed" in it } })
        assertNotNull(start.await(15_000) { start.find<StartupView>() })
        assertEquals("GB", start.server.await({ it.path == "/welcomepageapi/getdata" }, 5_000)?.query?.get("gcc"))
        assertNotNull(start.showing("Welcome"))
    }
}
