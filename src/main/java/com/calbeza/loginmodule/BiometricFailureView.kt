/*
 * Shows one full-width label, centred and wrapped by word, whose text is set from a fixed key
 * under the login module. The container stacks the label vertically with 10 of padding above and
 * below.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.TextFormat
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName

internal class BiometricFailureView(context: Context): LayoutContainer(context) {
    private val messageLabel = AttributedTextView(context).apply {
        percentWidth = WidthFraction.Full.value
        autoSizeToTextHeight = true
        textFormat = TextFormat(Typeface.DEFAULT, 16f, ThemeColors.clear, Gravity.Center, TextTruncation.WrapWord)
        // This is set during construction, before createChildren appends the label to this
        // container.
        onChanged(BIOMETRIC_FAILED_TEXT, ModuleName.LoginModule)
    }

    override fun createChildren() {
        layout = verticalLayout(top = 10f, bottom = 10f)
        appendChild(messageLabel)
    }

    companion object {
        private const val BIOMETRIC_FAILED_TEXT = "biometricloginwasunsuccessful"
    }

}
