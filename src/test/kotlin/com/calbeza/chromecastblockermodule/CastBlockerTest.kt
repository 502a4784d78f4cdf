package com.calbeza.chromecastblockermodule

import android.app.Presentation
import android.hardware.display.DisplayManager
import android.media.MediaRouter
import android.view.Display
import com.calbeza.startupmodule.Startup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

/** A cast or mirrored display on the live-video route shows a blank presentation; it goes with the display. */
@RunWith(RobolectricTestRunner::class)
class CastBlockerTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    /** The host's part: the system's live-video route gets (or loses) a presentation display. */
    private fun routeShows(display: Display?) {
        val route = start.activity.getSystemService(MediaRouter::class.java)!!.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO)
        MediaRouter.RouteInfo::class.java.getDeclaredField("mPresentationDisplay").apply { isAccessible = true }.set(route, display)
        MediaRouter::class.java.getDeclaredMethod("dispatchRoutePresentationDisplayChanged", MediaRouter.RouteInfo::class.java)
            .apply { isAccessible = true }.invoke(null, route)
    }

    @Test
    fun presentationDisplayIsBlankedUntilItGoes() {
        val id = ShadowDisplayManager.addDisplay("w640dp-h360dp")
        routeShows(start.activity.getSystemService(DisplayManager::class.java)!!.getDisplay(id))
        val blank = ShadowDialog.getLatestDialog() as Presentation
        assertEquals(listOf(true, id), listOf(blank.isShowing, blank.display.displayId))

        routeShows(null)
        assertFalse(blank.isShowing)
    }
}
