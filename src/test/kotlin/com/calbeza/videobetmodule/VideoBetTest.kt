package com.calbeza.videobetmodule

import android.content.pm.ActivityInfo
import com.calbeza.betslipmodule.BetSlipModule
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.pushnotificationslib.post
import com.calbeza.startupmodule.Startup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A page's video bet: the page and the bet slip move into the full-screen overlay (sensor orientation) and back. */
@RunWith(RobolectricTestRunner::class)
class VideoBetTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun launchMovesThePageAndBetSlipFullScreenAndRemovePutsThemBack() {
        val page = start.homePage()
        val slip = start.find<BetSlipModule>()!!
        val places = listOf(page.parent, slip.parent)

        page.post(NativeEvent.MediaPlayerCoreLibVideoBetLaunch, "{}")
        val overlay = start.await { page.parent.takeIf { it !in places } }!!
        assertSame(overlay, slip.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, start.activity.requestedOrientation)

        page.post(NativeEvent.MediaPlayerCoreLibVideoBetslipRemove, "{}")
        assertNotNull(start.await { listOf(page.parent, slip.parent).takeIf { it == places } })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start.activity.requestedOrientation)
    }
}
