package com.calbeza.sitesearchmodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.BaseView
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors
import java.util.Locale

class RecentSearchesHeader(context: Context, delegate: ClearListener) : BaseView(context) {
    private val clearListener = delegate

    private val recentLabel = ContextualView(context).also {
        it.setTextFormat(recentTitleStyle)
        it.setAutoSizeToTextWidth(true)
        it.setAutoSizeToTextHeight(true)
        it.setPercentWidth(WidthFraction.Full.value)
        it.onChangedWithTransform("recentsearch", ModuleName.SiteSearchModule) { it.uppercase(Locale.ROOT) }
    }

    private val clearButton = ContextualView(context).also {
        it.setTextFormat(clearButtonStyle)
        it.setAutoSizeToTextHeight(true)
        it.setAutoSizeToTextWidth(true)
        // The tap only notifies the listener; the header clears nothing itself.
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
        val titleLabel = recentLabel.textMetrics
        val clearLabel = clearButton.textMetrics
        // Centres the text in the height, then shifts it down 5. With height 44 and text height
        // 14, y = 5 + 15 = 20.
        recentLabel.y = 5f + (height - titleLabel.textHeight) / 2f
        clearButton.y = 5f + (height - clearLabel.textHeight) / 2f
        // Right-aligned with a 12 inset, matching the label's left padding. With width 360 and
        // text width 30, x = 318.
        clearButton.x = width - clearLabel.textWidth - 12f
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
