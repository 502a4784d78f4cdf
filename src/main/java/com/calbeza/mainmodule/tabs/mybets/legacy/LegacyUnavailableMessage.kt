/*
 * Shows a centred message over a dusk background, with an iron band across the top 41 units and a
 * moss line at y 42. updateFrame stretches the band and line to the current width, and
 * onLayoutRequested centres the text vertically.
 */
package com.calbeza.mainmodule.tabs.mybets.legacy

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.util.ModuleName
import com.calbeza.mainmodule.tabs.mybets.MyBetsBaseView

/**
 * My bets functionality is unavailable.
 * @param context The field context.
 */
class LegacyUnavailableMessage(context: Context): MyBetsBaseView(context) {
    /** The header text/message. */
    val message = AttributedTextView(context)

    /** The box rect. */
    private val backgroundRect = Bounds()

    /** The start point of the edge line. */
    private val topEdge = Point2(0f, 42f)

    /** The end point of the edge line. */
    private val bottomEdge = Point2(0f, 42f)

    /** @inheritDoc */
    override fun createChildren() {
        includeInLayout = false

        message.textFormat = TextStyle(Typeface.DEFAULT, 18f, ThemeColors.silver, Gravity.Center, lineSpacing = 1.6f)
        message.onChanged("mybetscurrentlyunavailable", ModuleName.MainModule)
        // The vertical centring in onLayoutRequested reads formatter.height, so that height must
        // follow the text.
        message.autoSizeToTextHeight = true

        appendChild(message)
    }

    /** @inheritDoc */
    override fun onLayoutRequested() {
        message.width = width - 20f
        ValidatedLayout.alignOps.align(this, message)
        // Centres on the full height without subtracting the top band: with height 300 and text
        // height 40, y = 150 - 20 = 130.
        message.y = (height / 2) - (message.formatter.height / 2)
    }

    /** @inheritDoc */
    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.dusk)
        graphics.fillRect(backgroundRect, ThemeColors.iron)
        // Both points sit at y 42; bottomEdge.x, set in updateFrame, gives the line its length.
        graphics.drawLine(ThemeColors.moss, 2f, topEdge, bottomEdge)
    }

    /** @inheritdoc */
    override fun updateFrame() {
        super.updateFrame()
        // These depend on width, so they are reset after each frame update.
        backgroundRect.setBounds(0f, 0f, width, 41f)
        bottomEdge.x = width
    }
}
