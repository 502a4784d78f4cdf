/*
 * Shows a silver banner with two text labels and a button, sliding it down from above the screen
 * after its first layout and back up when login finishes or the button is tapped. createChildren
 * builds the children, starts the slide-in and registers the view as a LoginSingleton delegate.
 * slideOut drops the view from layout and from PopupManager, then animates it away. Only when that
 * animation ends does attachToSession unregister the delegate and, if the exit came from a tap,
 * revert the authorisation.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.QuartEasings
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName

/**
 *  Banner that slides in from the top of the screen.
 *
 *  It slides out again when a login finishes or its button is tapped; a tap also reverts the authorisation.
 */
class BiometricFallbackView(context: Context) : LayoutContainer(context), PopupComponent, LoginTypeListener {
    /**
     * Set only by the button's tap handler and read after the exit animation, so a slide-out
     * caused only by onLoginFinished keeps the authorisation.
     */
    private var tapped : Boolean = false
    private
    val authenticationFailedLabel : ContextualView
        = ContextualView(context).apply {
            percentWidth = 1f
            autoSizeToTextHeight = true
            textFormat = TextStyle(Typeface.DEFAULT, 15f, ThemeColors.graphite, Gravity.Center, TextTruncation.WrapWord)
            onChanged(authenticationFailedKey, ModuleName.LoginModule)
        }

    private
    val pleaseLoginLabel : ContextualView
        = ContextualView(context).apply {
            percentWidth = 1f
            autoSizeToTextHeight = true
            textFormat = TextStyle(Typeface.DEFAULT, 12f, ThemeColors.cinder, Gravity.Center, TextTruncation.WrapWord)
            onChanged(pleaseLoginKey, ModuleName.LoginModule)
        }

    private
    val fingerprintButton : ContinueButtonView = ContinueButtonView(context).apply {
        percentWidth = 1f
        // The flag must be set before slideOut, because attachToSession reads it when the exit
        // tween completes.
        tapHandler = { tapped = true; slideOut() }
        contentDescription = "pfcb"
    }

    override
    fun createChildren() {
        // afterLayoutOnce fires once, after the first layout, when height is known. Starting at
        // -height puts the bottom edge at the top of the screen: a banner 200 tall animates y from
        // -200 to 0 over 0.3s.
        layout = afterLayoutOnce(verticalLayout(0f, 25f, 0f, 0f)) {
            // Slide down from above the screen when layout completes
            tween({ y = it }, { -height }, { 0f }, 0.3f, QuartEasings.quartInOut).onComplete {
                showLayout() // Show layout when slide-in completes
            }
        }
        // Starts outside the parent's layout and far above the screen; showLayout brings it back
        // into layout once the slide-in ends.
        includeInLayout = false
        y = -1000f
        percentWidth = 1f

        appendChild(authenticationFailedLabel)
        val container = LayoutContainer(context).apply {
            layout = verticalLayout(0f, 19f, 0f,43f)
            percentWidth = 1f
        }
        appendChild(container)
        container.appendChild(pleaseLoginLabel)
        appendChild(fingerprintButton)

        // Lets onLoginFinished reach this view; attachToSession unregisters it.
        LoginSingleton.getInstance().addDelegate(this)
    }


    /**
     * draw the silver background
     */
    override
    fun paintGraphics(rect : ScaledRectF, graphics : ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.silver)
    }


    private
    /**
     * Runs only from the slide-out tween's completion, so unregistering and reverting happen after
     * the banner has left the screen.
     */
    fun attachToSession() {
        notifyPather()
        LoginSingleton.getInstance().removeDelegate(this)
        if (tapped) LoginSingleton.getInstance().revertAuthorisation()
    }


    private fun slideOut() {
        // Layout and popup removal happen at once, while the tween moves the view from its current
        // y up to -height over 0.2s.
        includeInLayout = false
        notifyPather()
        PopupManager.removePopup(this, 0f)

        // Animate from the current position to above the screen
        tween({ y = it }, { y }, { -height }, 0.2f, QuartEasings.quartInOut).onComplete {
            attachToSession()
        }
    }

    private fun showLayout() {
        includeInLayout = true
        notifyPather()
    }

    override
    fun onLoginFinished() = slideOut()

    companion object {
        private const val authenticationFailedKey = "authenticationfailed"
        private const val pleaseLoginKey = "pleaseloginusingyourusernameandpassword"
    }
}
