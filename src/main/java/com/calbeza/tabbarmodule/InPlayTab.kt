/*
 * In-play tab-bar item that reports taps to its tab bar through onInPlayTabChanged. A 500 ms hold
 * gives haptic feedback and queues a refresh, followed by a change notification.
 */
package com.calbeza.tabbarmodule

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.util.Haptics
import com.calbeza.sportsbook.App

class InPlayTab(context: Context) : TabBarItem<TabBar>(context) {
    override var tapHandler: ((TapEvent) -> Unit)? = null
    override var tabType: NavigationContent? = NavigationContent.INPLAY
    override var mlKey: String = "inplay"
    private var longPressHandler: Handler? = null
    /**
     * Set only when the hold fires with a live tab bar, and cleared on release and cancel.
     */
    private var longPressActive: Boolean = false

    override val imageName: String
        get() {
            return if (App.isDarkMode) {
                "tabbarmodule/inplay_dark.png"
            } else {
                "tabbarmodule/inplay.png"
            }
        }

    init {
        // Tap notification goes through the weakly held delegate, so nothing happens once the tab
        // bar is gone.
        tapHandler = { event ->
            if (!longPressActive) {
                val tabBarRef = delegate
                val tabBar = tabBarRef?.get()
                tabBar?.onInPlayTabChanged(this)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // With no tab bar, a hold does nothing and longPressActive stays false.
                val refresh: () -> Unit = {
                    val tabBar = delegate?.get()
                    if (tabBar != null) {
                        longPressActive = true
                        Haptics.longPress(this)
                        // Queued so onInPlayTabRefresh always runs before onInPlayTabChanged.
                        post {
                            tabBar.onInPlayTabRefresh()
                            tabBar.onInPlayTabChanged(this)
                        }
                    }
                }
                longPressHandler = Handler(Looper.getMainLooper())
                longPressHandler?.postDelayed({ refresh() }, 500)
            }

            MotionEvent.ACTION_CANCEL -> {
                longPressHandler?.removeCallbacksAndMessages(null)
                longPressActive = false
            }

            // Clears longPressActive before invoking the tap handler, so the handler's check sees
            // false on every release.
            MotionEvent.ACTION_UP -> {
                longPressHandler?.removeCallbacksAndMessages(null)
                longPressActive = false

                tapHandler?.invoke(TapEvent(Point2(event.rawX, event.rawY), event))
            }
        }
        // Only a release triggers performClick, and all events, including null, are consumed.
        if (event?.actionMasked == MotionEvent.ACTION_UP) super.performClick()
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
