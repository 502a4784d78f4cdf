/*
 * Holds a tap point and its reassignable MotionEvent.
 */
package com.calbeza.gen6.ui

import android.view.MotionEvent

data class TapEvent(val touch: Point2, var event: MotionEvent) {
    override fun toString(): String = "Tap(touch=$touch, event=$event)"
}
