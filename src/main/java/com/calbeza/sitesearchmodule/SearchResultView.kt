/*
 * Renders one tappable search result row: a rounded background, the result name, and a chevron
 * just past the text. The row fixes its own height and takes the full width. A tap reports the
 * row's own name to the listener it was created with. The label's text style is built lazily once
 * and shared by all rows.
 */
package com.calbeza.sitesearchmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction

class SearchResultView(context: Context, private val resultName: String, private val delegate: ResultSelectionListener) : ValidatedLayout(context) {

    private val resultLabel: LabelView
    private val chevronView: ChevronIcon
    /**
     * The handler captures the constructor's resultName, so each row reports exactly the name it
     * displays.
     */
    override var tapHandler: ((TapEvent) -> Unit)? = {
        delegate.onResultSelected(resultName)
    }

    /**
     * The children are built here but added to the row only in createChildren.
     */
    init {
        resultLabel = LabelView(context).apply {
            autoSizeToTextWidth = true
            autoSizeToTextHeight = true
            text = resultName
            textFormat = getTextStyle()
            paddingLeft = 12.0f
        }

        chevronView = ChevronIcon(context)
    }

    override fun onLayoutRequested() {
        // The chevron starts 18 past the measured end of the text; with label x 0 and text width
        // 120, it lands at x 138.
        chevronView.x = resultLabel.x + resultLabel.formatter.width + 18.0f
        // Both children are centred vertically within the 50-unit row height.
        ValidatedLayout.alignOps.centerVertically(this, this.resultLabel)
        ValidatedLayout.alignOps.centerVertically(this, this.chevronView)
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.aluminum, 5.0f)
    }

    override fun createChildren() {
        // The size is set before the children are appended.
        height = 50.0f
        percentWidth = WidthFraction.Full.value
        contentDescription = "sli"

        appendChild(resultLabel)
        appendChild(chevronView)
    }

    companion object {
        /**
         * Built on first use and shared by every row.
         */
        private val resultTextStyle by lazy(ResultTextStyleFactory)
        fun getTextStyle() = resultTextStyle

        private object ResultTextStyleFactory : () -> TextStyle {
            override fun invoke(): TextStyle {
                return TextStyle(
                    Typeface.DEFAULT_BOLD,
                    14.0f,
                    ThemeColors.ivory,
                    Gravity.Left,
                    style = 3
                )
            }
        }
    }
}
