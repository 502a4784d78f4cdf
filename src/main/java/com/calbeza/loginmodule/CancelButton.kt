/*
 * Renders a tap target holding one graphite, size-15 label whose text comes from onChanged with
 * the cancel key and the login module. The label sizes itself to its text, and onLayoutRequested
 * centres it in whatever size the parent gives.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

internal class CancelButton(context: Context) : ValidatedLayout(context) {
    companion object {
        private const val cancelKey = "cancel"
    }

    private val label = ContextualView(context).also {
        it.autoSizeToTextHeight = true
        it.autoSizeToTextWidth = true
        it.textFormat = TextStyle(Typeface.DEFAULT, 15f, ThemeColors.graphite, Gravity.Center)
        it.onChanged("cancel", ModuleName.LoginModule)
    }

    override fun createChildren() {
        appendChild(label)
    }

    override fun onLayoutRequested() {
        // Example: width 310 and label width 60 give x = (310 - 60) / 2 = 125.
        label.x = (width - label.formatter.width) / 2
        label.y = (height - label.formatter.height) / 2
    }
}
