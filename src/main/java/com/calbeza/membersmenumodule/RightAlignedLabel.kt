/*
 * Shows a right-aligned label that sizes itself to its text, no wider than maxWidth, and places
 * itself near the right edge of the screen.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

class RightAlignedLabel(context: Context) : LabelView(context) {

    var maxWidth = 500f

    override fun createChildren() {
        super.createChildren()
        // With the label left out of the parent's layout, it sets its own x in onLayoutRequested.
        includeInLayout = false
        autoSizeToTextWidth = true
        autoSizeToTextHeight = true
        textFormat = TextStyle(Typeface.DEFAULT, 11f, color = ThemeColors.onyx, alignment = Gravity.Right)
    }

    override var width: Float
        get() {
            if (super.width < maxWidth) {
                return super.width
            } else {
                return maxWidth
            }
        }
        set(value) {
            if (value < maxWidth) {
                super.width = value
            } else {
                super.width = maxWidth
            }
        }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // The right edge ends 25 units from the screen edge: a screen width of 1080 and a label
        // width of 200 give x 855.
        setX(App.screenWidth - width - 25f)
    }
}
