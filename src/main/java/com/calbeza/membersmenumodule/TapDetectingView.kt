/*
 * A container that passes a tap to the inherited handler only when the finger moved no further
 * vertically than the view's own height between press and release. onTouchEvent records the down
 * and up positions before the base class handles the event, and the tap handler compares the two.
 */
package com.calbeza.membersmenumodule

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.TapEvent
import kotlin.math.abs

open class TapDetectingView(context: Context) : LayoutContainer(context) {

    override var tapHandler: ((TapEvent) -> Unit)? = { event: TapEvent ->
        if (isTapWithinHeight()) {
            super.tapHandler?.let { it(event) }
        }
    }

    // A touch that moved vertically further than the view's height is not a tap
    private fun isTapWithinHeight(): Boolean {
        startTouch?.let { start ->
            endTouch?.let { end ->
                if (abs(start.y - end.y) > height) {
                    return false
                }
            }
        }
        return true
    }

    private var startTouch: Point2? = null
    private var endTouch: Point2? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> startTouch = Point2(event.x, event.y)
                MotionEvent.ACTION_UP -> endTouch = Point2(event.x, event.y)
            }
        }
        // The event is still handed to the base class, so its own processing runs after the
        // positions are stored.
        return super.onTouchEvent(event)
    }
}
