/*
 * Shows one full-width, centred text prompt whose text key depends on how many login attempts the
 * stored login preferences record. The key is chosen once, while the view is constructed, and is
 * passed to onChanged along with the login module name. createChildren then puts the prompt into a
 * vertical layout with all four arguments set to zero.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance

internal class AuthPromptView(context: Context) : LayoutContainer(context) {

    private val promptButton: ContextualView = ContextualView(context).apply {
        percentWidth = WidthFraction.Full.value

        // The prompt's height comes from its text, not from a fixed value.
        autoSizeToTextHeight = true

        textFormat = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 15f,
            color = ThemeColors.plum,
            alignment = Gravity.Center
        )

        // Cached preferences first, then the stored JSON, else a fresh instance
        val preferencesKey = LoginPreferences::class.qualifiedName
        val loginPreferences = UserPreferences.initializeAdditionalPreferences<LoginPreferences>()
        // Any count below 2 (for example 0 or 1) picks the not-now key, and 2 or more picks the
        // no-thanks key.
        val promptText = if (loginPreferences.attempts < 2) authNotNowText else authNoThanksText
        onChanged(promptText, ModuleName.LoginModule)
    }

    override fun createChildren() {
        layout = verticalLayout(0f, 0f, 0f, 0f)

        appendChild(promptButton)
    }

    companion object {
        private const val authNotNowText = "authnotnow"
        private const val authNoThanksText = "authnothanks"
    }
}
