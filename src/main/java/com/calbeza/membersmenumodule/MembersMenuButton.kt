/*
 * Draws a pearl-filled row showing a stem's label attribute and records where each touch went down
 * and came up. Callers can then use isTap to ask whether the finger moved too far vertically to
 * count as a tap. Touch events are only observed here; handling still passes to the superclass.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.view.MotionEvent
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAttributeView
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors
import kotlin.math.abs

open class MembersMenuButton(context: Context): StemAttributeView(context) {

    private var stemAttribute: HashedValue = HashedValue.label()

    /**
     * Neither point is ever cleared, so a value from an earlier gesture stays until the next down
     * or up overwrites it.
     */
    private var downPoint: Point2? = null
    private var upPoint: Point2? = null

     /**
      * The attribute, height, padding and text style are assigned before the superclass builds its
      * children.
      */
     override fun createChildren() {
        moduleName = ModuleName.MembersMenuModule
        stemAttributeName = HashedValue.label()
        height = 60f
        paddingLeft = 10f
        textFormat = StemContentView.leftTextFormat
        super.createChildren()
    }

    final override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.pearl)
    }

    final override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downPoint = Point2(it.x, it.y)
                }
                MotionEvent.ACTION_UP -> {
                    upPoint = Point2(it.x, it.y)
                }
            }
        }
        return super.onTouchEvent(event)
    }
    final override fun performClick(): Boolean {
        return super.performClick()
    }


    /**
     * Only vertical travel counts. Down at y 100 and up at y 150 differ by 50, which is above 44,
     * so it is not a tap. If either point is missing, the result is true.
     */
    fun isTap() : Boolean {
        val downY = downPoint?.y
        val upY = upPoint?.y
        if (downY != null && upY != null) {
            if (abs(downY - upY) > 44) {
                return false
            }
        }
        return true
    }
}
