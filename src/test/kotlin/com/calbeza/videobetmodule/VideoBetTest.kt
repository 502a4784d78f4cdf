package com.calbeza.videobetmodule

import android.app.Activity
import android.app.Application
import android.content.pm.ActivityInfo
import android.os.Looper
import com.calbeza.betslipmodule.BetSlipModule
import com.calbeza.gen6.ui.AndroidMessageHandlers
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WebViewContainer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VideoBetTest {
    private class Card(activity: Activity) : WebViewContainer(activity), PopupComponent

    @Test
    fun launchMovesTheCardAndBetSlipFullScreenAndRemovePutsThemBack() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ValidatedLayout.setDensityFromSystem()
        val screen = LayoutContainer(activity)
        screen.onAttachedToParent()
        val slip = BetSlipModule(activity)
        val card = Card(activity)
        screen.appendChild(card)
        screen.appendChild(slip)
        val events = mutableListOf<String>()
        VideoBetManager.register(card, card, object : VideoBetDelegate {
            override fun onVideoBetOpened() { events += "opened" }
            override fun onVideoBetClosed() { events += "closed" }
        })
        val frames = shadowOf(Looper.getMainLooper())
        frames.idleFor(Duration.ofMillis(300))
        val page = shadowOf(card.webview).getJavascriptInterface("androidMessageHandlers") as AndroidMessageHandlers

        page.postMessage(NativeEvent.MediaPlayerCoreLibVideoBetLaunch.eventName, "{}")
        frames.idleFor(Duration.ofMillis(300))
        val overlay = card.parent
        assertNotSame(screen, overlay)
        assertSame(overlay, slip.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)

        page.postMessage(NativeEvent.MediaPlayerCoreLibVideoBetslipRemove.eventName, "{}")
        frames.idleFor(Duration.ofMillis(300))
        assertEquals(listOf<Any?>(card, slip), listOf(screen.getChildAt(0), screen.getChildAt(1)))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(listOf("opened", "closed"), events)
    }
}
