/*
 * Shows a full-width prompt 30 units tall that paints its own rounded background in the lead theme
 * colour and holds one text label. createChildren sets up the label and adds it to the layout.
 * paintGraphics draws the background. onLayoutRequested centres the label using the size its
 * formatter measured.
 */
package com.calbeza.pushnotificationslib

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.ModuleName

internal class CancelPromptView(context: Context) : ValidatedLayout(context) {
    private var label = ContextualView(context)

    override fun createChildren() {
        markTransparent()
        percentWidth = WidthFraction.Full.value
        height = 30f
        label.textFormat = TextStyle(
            typeface = Typeface.DEFAULT,
            color = ThemeColors.storm,
            alignment = Gravity.Center,
            fontSize = 15f
        )
        label.percentWidth = WidthFraction.Full.value
        label.autoSizeToTextWidth = true
        label.autoSizeToTextHeight = true
        label.onChanged("cancel", ModuleName.PushNotificationsModule)
        appendChild(label)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.lead, 2f)
    }

    override fun onLayoutRequested() {
        // Both axes use the same rule, half the free space. For example, a height of 30 with a
        // text height of 18 gives y = 15 - 9 = 6.
        label.y = (height / 2) - (label.formatter.height / 2)
        label.x = (width / 2) - (label.formatter.width / 2)
    }
}
