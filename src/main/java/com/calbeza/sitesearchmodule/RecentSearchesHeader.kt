/*
 * Builds a header row 44 high, with an uppercased recent-search label on the left and a tappable
 * clear label on the right. Tapping clear forwards to the ClearListener given at construction.
 * Layout centres both labels vertically from their formatter heights, shifts them down by 5, and
 * right-aligns the clear label with a 12-pixel margin.
 */
package com.calbeza.sitesearchmodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors
import java.util.Locale

class RecentSearchesHeader(context: Context, delegate: ClearListener) : ValidatedLayout(context) {
    private val clearListener = delegate

    private val recentLabel = ContextualView(context).also {
        it.textFormat = recentTitleStyle
        it.autoSizeToTextWidth = true
        it.autoSizeToTextHeight = true
        it.percentWidth = WidthFraction.Full.value
        it.onChangedWithTransform("recentsearch", ModuleName.SiteSearchModule) { it.uppercase(Locale.ROOT) }
    }

    private val clearButton = ContextualView(context).also {
        it.textFormat = clearButtonStyle
        it.autoSizeToTextHeight = true
        it.autoSizeToTextWidth = true
        it.tapHandler = { clearListener.onClearRequested() }
        it.onChanged("clear", ModuleName.SiteSearchModule)
    }

    override fun createChildren() {
        height = 44f
        appendChild(recentLabel)
        appendChild(clearButton)
    }

    override fun onLayoutRequested() {
        recentLabel.paddingLeft = 12f
        val recentFormatter = recentLabel.formatter
        val clearFormatter = clearButton.formatter
        // The label is centred in the row and then pushed down 5. For example, a row height of 44
        // and a text height of 14 give y = 5 + 15 = 20.
        recentLabel.y = 5f + (height - recentFormatter.height) / 2f
        clearButton.y = 5f + (height - clearFormatter.height) / 2f
        // For example, a width of 360 and a clear text width of 30 put x at 318, which leaves 12
        // on the right.
        clearButton.x = width - clearFormatter.width - 12f
    }

    companion object {
        val recentTitleStyle: TextStyle by lazy {
            TextStyle(Typeface.DEFAULT_BOLD, 11f, ThemeColors.lilac, Gravity.Left)
        }

        val clearButtonStyle: TextStyle by lazy {
            TextStyle(Typeface.DEFAULT, 11f, ThemeColors.oatmeal, Gravity.Left)
        }
    }
}
