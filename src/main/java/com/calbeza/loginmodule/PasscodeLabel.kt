/*
 * A full-width container that holds one centered, word-wrapping text view, which starts on the
 * "createyour4digitpasscode" key. setText swaps in another key for the login module.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

internal class PasscodeLabel (context: Context) : LayoutContainer(context){



    companion object {
        private const val TEXT_KEY = "createyour4digitpasscode"
    }
    private val label = AttributedTextView(context).apply {
        autoSizeToTextHeight = true
        textFormat = TextStyle(Typeface.DEFAULT,15f,ThemeColors.graphite, Gravity.Center,TextTruncation.WrapWord)
        percentWidth = WidthFraction.Full.value
        onChanged(TEXT_KEY, ModuleName.LoginModule)
    }

    override fun createChildren() {
        // The vertical layout is assigned here, when children are created, rather than during
        // construction.
        layout= verticalLayout()

        appendChild(label)
    }

    /**
     * Takes a text key, not display text, and passes it through the same onChanged call used for
     * the initial key.
     */
    fun setText(key: String) {
        label.onChanged(key, ModuleName.LoginModule)
    }
}
