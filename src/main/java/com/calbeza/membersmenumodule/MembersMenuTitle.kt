/*
 * Draws a bold, centred label on a copper rounded rectangle, with a copper line down its left
 * edge. updateFrame moves the line's two reused points to the view's current left edge, from top
 * to bottom, so paintGraphics draws at the latest frame. The width follows the formatted text plus
 * a margin.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle

class MembersMenuTitle(context: Context) : ContextualView(context) {
  /**
   * These points are changed in place by updateFrame, so no new points are made for each frame.
   */
  private val topLeft = Point2(0f, 0f)
  private val bottomLeft = Point2(0f, 0f)

  var text2 = ""

  override fun createChildren() {
      markTransparent()
      autoSizeToTextWidth = true
      height = 16f
      // The style is set before super.createChildren so the base setup uses it.
      textFormat = TextStyle(Typeface.DEFAULT_BOLD, 10f, ThemeColors.mist, Gravity.Center, lineSpacing = 1.5f)
    super.createChildren()

  }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.copper, 1f)
        graphics.drawLine(ThemeColors.copper, 2f, topLeft, bottomLeft)
    }

    override fun updateFrame() {
        super.updateFrame()
        topLeft.x = x
        topLeft.y = y
        bottomLeft.x = x
        bottomLeft.y = y + height
    }

    override fun onLayoutRequested() {
        // For example, text 40 wide gives a label width of 50.
        width = formatter.width + 10f
    }
}
