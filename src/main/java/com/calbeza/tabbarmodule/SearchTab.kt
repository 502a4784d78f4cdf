/*
 * Builds the Search tab bar item, which tells a tap apart from a long press. On press, a
 * main-looper Handler waits 500 ms and then, if a delegate exists, sets longPressed, plays haptics
 * and posts resetSearch followed by onSearchSelected. On release, the timer is cleared and
 * tapHandler runs before the flag resets, so a release that follows a fired long press selects
 * nothing twice. Cancel clears the timer and the flag without selecting.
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

class SearchTab(context: Context) : TabBarItem<TabBar>(context) {

    private var longPressHandler: Handler? = null
    private var longPressed = false

    override var mlKey: String = "search"
    override var tabType: NavigationContent? = NavigationContent.SEARCH
    /**
     * Skipped when this gesture already fired the long-press selection.
     */
    override var tapHandler: ((TapEvent) -> Unit)? = {
        if (!longPressed) delegate?.get()?.onSearchSelected(this)
    }

    override val imageName: String get() {
        return if (App.isDarkMode) "tabbarmodule/search_dark.png" else "tabbarmodule/search.png"
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.actionMasked == MotionEvent.ACTION_DOWN) {
            // start timer on touch
            longPressHandler = Handler(Looper.getMainLooper()).apply {
                // A release before 500 ms removes this callback, leaving only the tap path.
                postDelayed({
                    // long press on Search
                    delegate?.get()?.let {
                        longPressed = true
                        Haptics.longPress(this@SearchTab)
                        this@SearchTab.post {
                            it.resetSearch()
                            it.onSearchSelected(this@SearchTab)
                        }
                    }
                }, 500)
            }
        } else if (event?.actionMasked == MotionEvent.ACTION_UP) {
            // remove timer on touch up
            longPressHandler?.removeCallbacksAndMessages(null)
            event.let {
                tapHandler?.invoke(TapEvent(Point2(it.rawX, it.rawY), it))
            }
            // Clearing the flag here, after the tap check, lets the next gesture start as a plain
            // tap.
            longPressed = false
        } else if (event?.actionMasked == MotionEvent.ACTION_CANCEL) {
            // remove timer when the gesture is cancelled
            longPressHandler?.removeCallbacksAndMessages(null)
            longPressed = false
        }
        // Every event returns true, so no event reaches the parent; only the release reports a
        // click.
        if (event?.actionMasked == MotionEvent.ACTION_UP) super.performClick()
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

}
