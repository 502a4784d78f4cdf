package com.calbeza.cardstack

import android.view.MotionEvent
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.mainmodule.HomeCard
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.mainScreen
import com.calbeza.startupmodule.pageGoesTo
import com.calbeza.startupmodule.pageLoads
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A page opens a card on the home tab; once it has slid in, a fast swipe down takes it away. */
@RunWith(RobolectricTestRunner::class)
class CardStackTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun aPageOpensInACardAndAFastSwipeDownTakesItAway() {
        start.mainScreen()
        val stack = start.find<HomeCard>()!!
        stack.webView.pageLoads()
        stack.webView.pageGoesTo("http://localhost:4365/#/AS/B1/+OC;")
        val card = start.await { stack.topCard?.takeIf { it.slideState.animation == null && it.slideState.dragDistance == 1f } }!!

        val up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 600f, 0)
        stack.verticalPan(0f, up, 2000f, CardStack.SwipeTouchListener.SwipeState.Ended, card)
        assertNotNull(start.await {
            stack.webView.dispatchEvent(NativeEvent.PageRenderEnd, "", byteArrayOf())
            Unit.takeIf { stack.cards.isEmpty() && (card as EmptyCard).parent == null }
        })
    }
}
