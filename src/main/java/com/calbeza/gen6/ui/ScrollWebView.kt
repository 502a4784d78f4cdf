/*
 * A WebView that reports scrolls and draws through optional callbacks and can refuse taps or
 * overscroll. Unless isBetslip is set, interception first passes each touch to onTouchEvent. It
 * then tracks vertical drag from the down point, and once the raw Y moves more than 20 pixels the
 * gesture is marked intercepted, so the next up event is claimed. isTouchActive and
 * hasOverScrolled are reset on down, up and cancel, while overScrollBy stores its result in
 * hasOverScrolled.
 */
package com.calbeza.gen6.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.webkit.WebView
import kotlin.math.absoluteValue

class ScrollWebView(
    context: Context
): WebView(context) {
    var allowScrolling = true
    var allowTapping = true
    var hasOverScrolled = false
    var isTouchActive = false
    set(value) { field = value }

    var isBetslip = false

    var onScrollHandler: (() -> Unit)? = null
    var onDrawCallback: (() -> Unit)? = null

    private var scrollIntercepted = false
    private var touchStartY = 0f

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        /* Once the ScrollWebView has drawn its layout, execute the callback function */
        post {
            onDrawCallback?.let {
                it()
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {

        if (!isBetslip) {
            onTouchEvent(ev)
        }

        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                scrollIntercepted = false
                touchStartY = ev.rawY
            }

            MotionEvent.ACTION_MOVE -> {
                // Once the threshold is crossed, later moves return false without measuring again.
                if (scrollIntercepted) {
                    return false
                }

                // The distance is absolute, so up and down count the same: a down at 100 and a
                // move at 125 give 25, which is over the threshold.
                var deltaY = (touchStartY - ev.rawY).toFloat().absoluteValue

                if (deltaY > 20) {
                    scrollIntercepted = true
                }
            }
            MotionEvent.ACTION_UP -> {
                return if (scrollIntercepted) {
                    true
                } else {
                    super.onInterceptTouchEvent(ev)
                }
            }
            else -> {}
        }

        return false
    }

    public override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        onScrollHandler?.invoke()
        super.onScrollChanged(l, t, oldl, oldt)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // With tapping off, the event is neither handled nor passed to WebView, and the touch
        // flags stay as they were.
        if (!allowTapping) {
            return false
        }

        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                isTouchActive = true
                hasOverScrolled = false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isTouchActive = false
                hasOverScrolled = false
            }
        }

        return super.onTouchEvent(event)
    }

    public override fun overScrollBy(
        deltaX: Int,
        deltaY: Int,
        scrollX: Int,
        scrollY: Int,
        scrollRangeX: Int,
        scrollRangeY: Int,
        maxOverScrollX: Int,
        maxOverScrollY: Int,
        isTouchEvent: Boolean
    ): Boolean {
        // With scrolling off, no overscroll is applied and hasOverScrolled keeps its last value.
        if(allowScrolling) {
            hasOverScrolled = super.overScrollBy(
                deltaX,
                deltaY,
                scrollX,
                scrollY,
                scrollRangeX,
                scrollRangeY,
                maxOverScrollX,
                maxOverScrollY,
                isTouchEvent
            )
            return hasOverScrolled
        }

        return false
    }
}
