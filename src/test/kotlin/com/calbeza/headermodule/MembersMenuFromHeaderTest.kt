package com.calbeza.headermodule

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.logIn
import com.calbeza.gen6.util.logOut
import com.calbeza.gen6.util.startStandIn
import com.calbeza.gen6.util.useStandInCookies
import com.calbeza.loginmodule.LoginView
import com.calbeza.mainmodule.MainScreen
import com.calbeza.membersmenumodule.MembersMenuModule
import com.calbeza.sportsbook.AppDelegate
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import org.robolectric.shadows.ShadowChoreographer

/** The logged-in header on the main screen: its members button opens the members menu, the header shows the balance. */
@RunWith(RobolectricTestRunner::class)
class MembersMenuFromHeaderTest {
    private val start = AccountStart(loggedIn = true)
    @After fun stop() = start.stop()

    @Test
    fun loggedInHeaderOpensTheMembersMenuShowingTheBalance() {
        assertNotNull(start.await<HeaderView>())
        start.tap(start.tagged("hob"))
        assertNotNull(start.await<MembersMenuModule>())
        // Under the stand-in no config update asks for the balance yet: the pull is asked for here.
        DataRegistry.user.balanceData.refresh()
        assertNotNull(start.await(15_000) { start.texts().firstOrNull { it == "125.50" } })
    }
}
