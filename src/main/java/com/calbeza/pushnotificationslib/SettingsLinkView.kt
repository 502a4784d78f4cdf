/*
 * Draws a full-width, 45-high tappable bar with a bold, localized "gotosettings" label on a
 * storm-coloured rounded background. The label sizes itself to its text, and onLayoutRequested
 * places it in the middle of the bar. The tap handler is set by the popup that owns the bar.
 */
package com.calbeza.pushnotificationslib

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

internal class SettingsLinkView(context: Context): ValidatedLayout(context) {

    private var label = ContextualView(context)

    override fun createChildren() {
        height = 45f
        percentWidth = WidthFraction.Full.value

        markTransparent()

        with(label) {
            autoSizeToTextWidth = true
            autoSizeToTextHeight = true
            textFormat = TextStyle(Typeface.DEFAULT_BOLD, 15f, ThemeColors.smoke, Gravity.Center)
            onChanged("gotosettings", ModuleName.PushNotificationsModule)
        }

        appendChild(label)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.storm, 2f)
    }

    override fun onLayoutRequested() {
        // Centre the label inside the link area
        with(label) {
            // With a bar height of 45 and a text height of 19, y is 22.5 - 9.5 = 13; x is worked
            // out the same way from the widths.
            y = this@SettingsLinkView.height / 2f - formatter.height / 2
            x = this@SettingsLinkView.width / 2f - formatter.width / 2
        }
    }
}
