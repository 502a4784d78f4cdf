/*
 * Lays out a 45-unit-high heading row holding a recent searches label on the left and a clear text
 * button on the right, both in the shared 13-point style. Tapping the clear text calls the
 * ClearListener passed in, which RecentSearchesView supplies as itself.
 */
package com.calbeza.sitesearchmodule.legacy

import android.content.Context
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sitesearchmodule.ClearListener

class RecentSearchRow(context: Context, private val delegate: ClearListener) : ValidatedLayout(context) {

    private val label = ContextualView(context)
    private val clearButton = ContextualView(context)

    override fun createChildren() {
        height = 45f
        label.textFormat = RecentSearchRowCompanion.textFormat
        label.onChanged("recentsearch", ModuleName.SiteSearchModule)
        label.autoSizeToTextWidth = true
        label.autoSizeToTextHeight = true
        label.percentWidth = WidthFraction.Full.value
        appendChild(label)

        clearButton.onChanged("clear", ModuleName.SiteSearchModule)
        clearButton.textFormat = RecentSearchRowCompanion.textFormat
        clearButton.autoSizeToTextHeight = true
        clearButton.autoSizeToTextWidth = true
        clearButton.tapHandler = { delegate.onClearRequested() }
        appendChild(clearButton)
    }

    // Centres both texts vertically and pins the clear button to the right edge.
    override fun onLayoutRequested() {
        label.paddingLeft = 10f
        // Centring example: in the 45-unit row with text 17 units high, y is (45 - 17) / 2 = 14.
        label.y = (height - label.formatter.height) / 2
        clearButton.y = (height - clearButton.formatter.height) / 2
        // With a 320-unit row and 40-unit-wide text, x = 320 - 40 - 10 = 270, leaving a 10-unit
        // right margin.
        clearButton.x = width - clearButton.formatter.width - 10
    }

    companion object RecentSearchRowCompanion {
        private val textFormatProvider = lazy(RecentSearchTextFormatProvider)
        val textFormat: TextStyle get() = textFormatProvider.value
    }
}
