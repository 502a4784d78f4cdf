/*
 * Passcode entry popup that slides down from the top, shows a keypad, and passes entered codes to
 * a presenter whose results come back through onResult and onVerified. The first two wrong codes
 * clear the keypad; the third slides the popup out. Sliding out ends by opening a fallback popup,
 * either after three failures or when the alternate button was tapped. The dismissed flag makes
 * the slide-out run only once.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.appsflyermodule.AppsFlyerEvent
import com.calbeza.appsflyermodule.AppsFlyerTracker
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.QuartEasings
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.Haptics
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App

class PasscodeLoginView(context: Context) :
    LayoutContainer(context),
    PopupComponent,
    LoginResultListener {

    private var dismissed = false

    private val passcodeHandler = PasscodePresenter().apply {
        listener = this@PasscodeLoginView
    }

    /**
     * Counts wrong codes; reaching MAX_ATTEMPTS triggers dismissal and selects the fallback popup
     * in showRetryPrompt.
     */
    private var failedAttempts = 0
    private var retryAllowed = false

    private val passcodeKeypad = PasscodeView(context).apply {
        passcodeModal = this@PasscodeLoginView
        percentWidth = 1f
        tapHandler = {
            showKeypad()
        }
    }

    private val titleLabel = ContextualView(context).apply {
        percentWidth = 1f
        textFormat = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 15f,
            color = ThemeColors.khaki,
            alignment = Gravity.Center,
        )
        autoSizeToTextHeight = true
        onChanged(PASSCODE_TITLE_KEY, ModuleName.LoginModule)
    }

    private val alternateButton = ForgottenPasswordView(context).apply {
        percentWidth = 1f
        // retryAllowed is set after animateOut starts the slide, which is still before the 0.2 s
        // slide finishes and showRetryPrompt reads it.
        tapHandler = {
            this@PasscodeLoginView.animateOut()
            retryAllowed = true
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.silver)
    }

    override fun createChildren() {
        // Slide down from above its own height once the first layout pass is done.
        layout = afterLayoutOnce(verticalLayout(top = 25f)) {
            tween({ y = it }, { -height }, { 0f }, 0.3f, QuartEasings.quartInOut).onComplete {
                animateIn()
            }
        }

        // The view is kept out of layout and placed at y -1000 so it stays off screen until the
        // slide-in starts.
        includeInLayout = false
        y = -1000f

        // This observer is removed only when the slide-out animation completes.
        App.addObserver(this) { PopupManager.setRootY(PopupManager.offsetX) }

        percentWidth = 1f

        appendChild(titleLabel)
        appendChild(passcodeKeypad)
        appendChild(alternateButton)
    }

    private fun animateIn() {
        includeInLayout = true
        notifyPather()

        // The keypad appears 0.3 s after the slide-in has finished.
        after(0.3f) {
            passcodeKeypad.showKeypad()
        }
    }

    fun animateOut() {
        // A second call returns at once, so the observer removal and the fallback popup happen
        // only once.
        if (dismissed) return

        includeInLayout = false
        notifyPather()

        passcodeKeypad.hideKeypad()

        PopupManager.removePopup(this, 0f)
        tween({ y = it }, { y }, { -height }, 0.2f, QuartEasings.quartInOut).onComplete {
            App.removeObserver(this)
            showRetryPrompt()
        }

        dismissed = true
    }

    override fun onResult(reason: LoginErrorCode) {
        // Example: the first and second failures reset the keypad; the third makes failedAttempts
        // 3 and slides the popup out.
        failedAttempts++
        if (failedAttempts < MAX_ATTEMPTS) {
            passcodeKeypad.resetPasscode()
        } else {
            animateOut()
        }
        Haptics.error(this)
    }

    private fun showRetryPrompt() {
        notifyPather()
        // Three failures take precedence over the alternate button; when neither applies, no popup
        // follows.
        if (failedAttempts == MAX_ATTEMPTS) {
            PopupManager.addPopupWithDarkwash(BiometricFallbackView(context))
        } else if (retryAllowed) {
            PopupManager.addPopupWithDarkwash(ForgottenPasscodeView(context))
        }
    }

    fun submitPasscode(passcode: String) {
        passcodeHandler.submitPasscode(passcode)
    }

    override fun onVerified() {
        Haptics.success(this)
        LoginSingleton.getInstance().reset()
        AppsFlyerTracker.trackEvent(AppsFlyerEvent.Login)
    }

    companion object {
        private const val PASSCODE_TITLE_KEY = "loginusing4digitpasscode"
        private const val MAX_ATTEMPTS = 3
    }
}
