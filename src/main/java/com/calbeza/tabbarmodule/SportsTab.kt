/*
 * Builds the Sports tab bar item, which tells a tap apart from a long press. Pressing arms a 500
 * ms main-looper timer. If a delegate exists when the timer fires, it sets longPressed, plays
 * haptics and posts resetSports then onSportsSelected. Releasing removes the timer, runs
 * tapHandler (which is skipped once the long press has fired) and then clears the flag. Cancel
 * only clears the timer and the flag.
 */
package com.calbeza.tabbarmodule

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.util.Haptics
import com.calbeza.sportsbook.App

class SportsTab(context: Context) : TabBarItem<TabBar>(context) {

    private var longPressHandler: Handler? = null
    private var longPressed = false

    override var mlKey: String = "sports"
    override var tabType: NavigationContent? = NavigationContent.SPORTS
    override var tapHandler: ((TapEvent) -> Unit)? = {
        if (!longPressed) delegate?.get()?.onSportsSelected(this)
    }

    override val imageName: String get() {
        return if (App.isDarkMode) "tabbarmodule/sports_dark.png" else "tabbarmodule/sports.png"
    }

    /**
     * The lint warning is suppressed; a click is still reported through performClick on each
     * release.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // start timer on touch
                longPressHandler = Handler(Looper.getMainLooper()).apply {
                    postDelayed({
                        // long press on Sports
                        delegate?.get()?.let {
                            longPressed = true
                            Haptics.longPress(this@SportsTab)
                            this@SportsTab.post {
                                it.resetSports()
                                it.onSportsSelected(this@SportsTab)
                            }
                        }
                    }, 500)
                }
            }

            MotionEvent.ACTION_UP -> {
                // remove timer on touch up
                longPressHandler?.removeCallbacksAndMessages(null)
                event.let {
                    tapHandler?.invoke(TapEvent(Point2(it.rawX, it.rawY), it))
                }
                // Reset after the tap check so the next press starts as a plain tap.
                longPressed = false
            }

            MotionEvent.ACTION_CANCEL -> {
                // remove timer when the gesture is cancelled
                longPressHandler?.removeCallbacksAndMessages(null)
                longPressed = false
            }
        }
        // Every event is consumed; only the release reports a click.
        if (event?.actionMasked == MotionEvent.ACTION_UP) super.performClick()
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

}
