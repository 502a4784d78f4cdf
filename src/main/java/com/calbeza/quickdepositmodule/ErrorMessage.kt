package com.calbeza.quickdepositmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LocalizedTextView
import com.calbeza.gen6.ui.TextStyle

/**
 * Error caption QuickDepositSection places just below an input field (outside the layout); it
 * starts hidden and the section switches it with visible.
 */
class ErrorMessage(context: Context) : LocalizedTextView(context) {
    init {
        visible = false
        includeInLayout = false
        autoSizeToTextWidth = true
        textFormat = TextStyle(Typeface.DEFAULT, 11f, ThemeColors.peach, Gravity.Left)
    }
}
