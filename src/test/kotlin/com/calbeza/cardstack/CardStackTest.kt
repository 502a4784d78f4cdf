package com.calbeza.cardstack

import android.os.Looper
import android.view.MotionEvent
import com.calbeza.gen6.config.FeatureConfig
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.y
import com.calbeza.sportsbook.AppDelegate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.net.URL
import java.time.Duration
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class CardStackTest {

    private val server = StandInServer(StandInServer.defaultDataDir()).start()

    @After
    fun stop() = server.stop()

    private fun openStack(): CardStack {
        // The app's own activity sets the display metrics (density, screen height) the card slides use.
        ShadowChoreographer.setPaused(true) // the splash spinner posts frames without end
        val activity = Robolectric.buildActivity(AppDelegate::class.java).setup().get()
        DataRegistry.config = FeatureConfig(null, URL(server.httpUrl()), "/SportsBook.API/Web", arrayListOf(), arrayListOf())
        val stack = CardStack(activity)
        activity.setContentView(stack)
        stack.onAttachedToParent()
        stack.width = 360f
        stack.height = 640f
        shadowOf(Looper.getMainLooper()).idle()
        return stack
    }

    // Runs the frame ticks of the card slides, then the page's render end that a closing card waits for.
    private fun slideAndRender(stack: CardStack) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        stack.webView.dispatchEvent(NativeEvent.PageRenderEnd, "", byteArrayOf())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aPageOpensInACardAndAFastSwipeDownTakesItAway() {
        val stack = openStack()
        val url = server.httpUrl() + "/sports/news"
        WebCard.openInCard(stack.context, stack, url)
        slideAndRender(stack)

        val card = stack.topCard as WebCard
        assertEquals(url, shadowOf(card.webView!!.webview).lastLoadedUrl)
        // Fully open, the card rests below the top offset.
        assertEquals(card.slideState.computeTopOffset(), card.y, 0.01f)

        val up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 600f, 0)
        stack.verticalPan(0f, up, 2000f, CardStack.SwipeTouchListener.SwipeState.Ended, card)
        slideAndRender(stack)

        assertTrue(stack.cards.isEmpty())
        assertNull(card.parent)
    }

    @Test
    fun backClosesTheTopCardOnlyWhileOneIsOpen() {
        val stack = openStack()
        WebCard.openInCard(stack.context, stack, server.httpUrl() + "/sports/news")
        slideAndRender(stack)

        assertTrue(stack.navigateBack())
        slideAndRender(stack)
        assertNull(stack.topCard)
        // With the card gone there is nothing left for the stack to undo.
        assertEquals(false, stack.navigateBack())
    }
}
