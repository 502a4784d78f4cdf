package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.sportsbook.App

/**
 * Bold 12pt label whose width follows the app's usable width.
 */
class CompactItemView(context: Context) : LabelView(context) {
    companion object {
        private val labelTextFormat = TextStyle(
            typeface = Typeface.DEFAULT_BOLD,
            fontSize = 12f,
            color = ThemeColors.ivory,
            Gravity.Left
        )
    }

    override fun createChildren() {
        textFormat = labelTextFormat
        autoSizeToTextHeight = true
        // Width is kept 60 less than the usable width on every app update.
        App.addObserver { app ->
            width = app.usableWidth - 60
        }
        paddingTop = 14f
        super.createChildren()
    }

    // Stop observing the app once detached.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        App.removeObserver(this)
    }
}
