/*
 * Shows a centred prompt text above a login button inside a vertical container and turns a button
 * tap into a login request. createChildren styles the text, makes this prompt the button's
 * delegate, stacks the text and button in loginLayout, and appends it. An App observer keeps the
 * container as wide as the usable width until detach removes it. The tap path runs from
 * LoginButton's tapHandler to onLoginTapped here and then to delegate.onLoginRequested, which does
 * nothing while delegate is null.
 */
package com.calbeza.mainmodule.tabs.mybets

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

class MyBetsLoginPrompt(context: Context): DelegateTab(context) {

    override var delegate: LoginListener? = null
    private val promptText = AttributedTextView(context)
    private val loginButton = LoginButton(context)
    private val loginLayout = LayoutContainer(context)

    private companion object {
        val LOGIN_TEXT_STYLE = TextStyle(Typeface.DEFAULT_BOLD, 18f, ThemeColors.ash, Gravity.Center)
    }

    final override fun createChildren() {

        with(promptText) {
            textFormat = LOGIN_TEXT_STYLE
            onChanged("mybetspleaselogin", ModuleName.MainModule)
            autoSizeToTextHeight = true
        }

        // Without this, the button's tapHandler has no delegate and taps are dropped.
        loginButton.delegate = this
        loginButton.contentDescription = "mbvlb"

        promptText.percentWidth = WidthFraction.Full.value

        with(loginLayout) {
            layout = verticalLayout(47f, 162f)
            percentWidth = WidthFraction.Full.value
            postLayout = { alignOps.align(loginLayout, loginButton) }

            appendChild(promptText)
            appendChild(loginButton)
            this@MyBetsLoginPrompt.appendChild(this)
        }

        // Width follows App.usableWidth every time App notifies.
        App.addObserver(this) {
            loginLayout.width = it.usableWidth
        }
    }

    final override fun onLoginTapped() {
        delegate?.onLoginRequested()
    }

    final override fun detach() {
        super.detach()
        App.removeObserver(this)
    }

    /**
     * The container takes the prompt's full height, while its width comes from the observer.
     */
    final override fun onLayoutRequested() {
        loginLayout.height = height
    }

    final override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.background)
    }

}
