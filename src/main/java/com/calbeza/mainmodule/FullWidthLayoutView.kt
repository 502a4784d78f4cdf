/*
 * A layout that is set to full width and kept out of its parent's layout pass, with touch handling
 * left to the base class.
 */
package com.calbeza.mainmodule

import android.content.Context
import android.view.MotionEvent
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction

class FullWidthLayoutView(context: Context): ValidatedLayout(context) {

    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        includeInLayout = false
    }

    /**
     * The base class decides whether the touch passes through; both branches return that same
     * result unchanged.
     */
    override fun isTouchPassable(point: Point2, event: MotionEvent?): Boolean {
        return run {
            val child = super.isTouchPassable(point, event)

            if (child)
                true
            else
                child
        }
    }

}
