/*
 * Lays out one transparent row, 55 tall, holding a label that sizes itself to its text, and paints
 * a 2-wide fog line along the bottom edge.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout

internal class ClassificationItemView(context: Context) : ValidatedLayout(context) {

    private val label = LabelView(context)

    var classificationId: Int? = null
    var text: String = ""

    override fun createChildren() {

        markTransparent()
        height = 55f
        label.autoSizeToTextHeight = true
        label.autoSizeToTextWidth = true
        appendChild(label)
    }

    override fun onLayoutRequested() {

        label.paddingLeft = 10f
        label.textFormat = MembersMenuBar.styles.regularStyle
        // The text is only copied into the label here, so a new text value shows only after the
        // next layout pass.
        label.text = text
        label.onLayoutRequested()
        alignOps.align(this, label)
    }

    private val boundsMin = Point2(0f, 0f)
    private val boundsMax = Point2(0f, 0f)

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {

        // boundsMin.x stays 0, so a 320 by 55 row gets a line from (0, 55) to (320, 55).
        boundsMin.y = rect.height()
        boundsMax.x = rect.width()
        boundsMax.y = rect.height()
        graphics.drawLine(ThemeColors.fog, 2f, boundsMin, boundsMax)
    }
}
