package com.calbeza.sitesearchmodule.legacy

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.sitesearchmodule.ResultSelectionListener

/**
 * Individual search result item row.
 *
 * Displays a single search result with tap interaction that notifies
 * the delegate when selected.
 *
 * @param context The Android context.
 * @param resultName The search result text to display.
 * @param delegate Delegate to notify when this result is tapped.
 */
class SearchResultItem(
    context: Context,
    private val resultName: String,
    private val delegate: ResultSelectionListener
) : ValidatedLayout(context) {

    companion object {
        val textFormat: TextStyle by lazy {
            TextStyle(Typeface.DEFAULT, 12f, ThemeColors.ivory, Gravity.Left)
        }
    }

    private val label = LabelView(context)

    /**
     * Reports the name captured at construction, not the label's current text.
     */
    override var tapHandler: ((TapEvent) -> Unit)? = {
        delegate.onResultSelected(resultName)
    }

    override fun createChildren() {
        height = 35f
        percentWidth = WidthFraction.Full.value
        label.autoSizeToTextWidth = true
        label.autoSizeToTextHeight = true
        label.text = resultName
        label.textFormat = textFormat
        contentDescription = "sli"
        appendChild(label)
    }

    override fun onLayoutRequested() {
        // Centres the text vertically in the 35-high row. For example, a text height of 15 gives y
        // = 10.
        label.y = (this.height - label.formatter.height) / 2
    }
}
