/*
 * Shows a silver panel with a heading, a hint and a button. The panel slides down into view after
 * its first layout and slides back up when it leaves. createChildren builds the children and
 * registers the panel with LoginSingleton's controller. It also installs a one-shot layout hook
 * that tweens y from -height to 0 and then puts the panel back into layout. Either a button tap or
 * onLoginFinished calls slideIn. slideIn takes the panel out of layout, removes the popup and
 * tweens the panel up. dismiss then unregisters and reverts authorisation only when the exit came
 * from a tap.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.QuartEasings
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

internal class ForgottenPasscodeView(context: Context): LayoutContainer(context), PopupComponent, LoginTypeListener {
    companion object {
        private const val FORGOTTEN_PASSCODE_KEY = "forgottenpasscode"
        private const val NEED_LOGIN_KEY = "youneedtologintosetanewpasscode"
    }

    // Set by the button tap; the authorisation is reverted once the view has slid away.
    private var tapped = false

    private val forgottenLabel = AttributedTextView(context).apply {
        percentWidth = 1.0f
        autoSizeToTextHeight = true
        textFormat = TextStyle(Typeface.DEFAULT, 15.0f, ThemeColors.graphite, Gravity.Center)
        onChanged(FORGOTTEN_PASSCODE_KEY, ModuleName.LoginModule)
    }

    private val hintLabel = AttributedTextView(context).apply {
        percentWidth = 1.0f
        autoSizeToTextHeight = true
        textFormat = TextStyle(Typeface.DEFAULT, 12.0f, ThemeColors.graphite, Gravity.Center)
        onChanged(NEED_LOGIN_KEY, ModuleName.LoginModule)
    }

    /**
     * The tap sets tapped before slideIn because dismiss reads it only after the exit tween ends.
     * An exit caused by onLoginFinished leaves tapped false, so no revert happens.
     */
    private val continueButton = LoginUsingPasswordLabel(context).apply {
        percentWidth = 1.0f
        tapHandler = {
            tapped = true
            slideIn()
        }
    }

    override fun createChildren() {
        // After the first layout pass, slide down from above its own height.
        layout = afterLayoutOnce(verticalLayout(top = 24.0f)) {
            tween(
                { v -> y = v },
                { -height },
                { 0.0f },
                0.3f,
                QuartEasings.quartInOut
            ).onComplete { restoreLayout() }
        }

        // The panel is excluded from layout and parked at y = -1000 so it neither pushes siblings
        // nor shows before the entry tween places it; restoreLayout undoes the exclusion.
        includeInLayout = false
        y = -1000.0f
        percentWidth = 1.0f

        appendChild(forgottenLabel)

        // The hint sits in its own container so that padding of 19 above and 43 below separates it
        // from the heading and the button.
        val container = LayoutContainer(context).apply {
            layout = verticalLayout(top = 19.0f, bottom = 43.0f)
            percentWidth = 1.0f
        }
        appendChild(container)

        container.appendChild(hintLabel)

        continueButton.contentDescription = "lupb"
        appendChild(continueButton)

        // This registration is paired with removeDelegate in dismiss, so a panel that never
        // dismisses stays registered.
        LoginSingleton.getInstance().addDelegate(this)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.silver)
    }

    private fun slideIn() {
        // Leaving layout first lets the parent reflow at once. The exit tween then runs from the
        // current y to -height over 0.2 seconds and calls dismiss when done.
        includeInLayout = false
        notifyPather()
        PopupManager.removePopup(this, 0f)
        tween(
            { v -> y = v },
            { y },
            { -height },
            0.2f,
            QuartEasings.quartInOut
        ).onComplete { dismiss() }
    }

    override fun dismiss() {
        notifyPather()
        LoginSingleton.getInstance().removeDelegate(this)

        if (tapped) {
            LoginSingleton.getInstance().revertAuthorisation()
        }
    }

    /**
     * This runs at the end of the entry tween so that the panel takes up layout space only once it
     * is fully in place.
     */
    private fun restoreLayout() {
        includeInLayout = true
        notifyPather()
    }

    override fun onLoginFinished() {
        slideIn()
    }
}
