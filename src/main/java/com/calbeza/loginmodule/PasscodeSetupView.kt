/*
 * Runs a popup for choosing a new passcode, with a message label, a PinEntryView2 field, a
 * NextButtonView row and a CancelButton stacked in a 310-wide bordered box. Entered passcodes
 * reach showMessage, which hands them to a lazily built PasscodeSetupPresenter. The success and
 * failure callbacks close this popup and, 0.2 later, open PasscodeSetView or SetupFailedView with
 * matching haptics. While the popup is shown, an App observer keeps it horizontally centred, and
 * reading hideAnimation unregisters that observer.
 */
package com.calbeza.loginmodule

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.CounterKey
import com.calbeza.gen6.util.CounterLogger
import com.calbeza.gen6.util.Haptics
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

class PasscodeSetupView(context: Context) : LayoutContainer(context), PopupComponent, PasscodeSetupCallback, PasscodeView2 {
    /**
     * Built on first use, which is the first showMessage call; setView registers this view with
     * the presenter at that moment.
     */
    private val passcodeSetupRequest: PasscodeSetupPresenter by lazy {
        PasscodeSetupPresenter().apply {
            setView(this@PasscodeSetupView)
        }
    }

    private val buttonRow = NextButtonView(context)
    private val cancelButton = CancelButton(context).also {
        // The handler reads passcodeField, which is declared below; this works because the lambda
        // runs only on a tap, after construction has finished.
        it.tapHandler = {
            passcodeField.showKeyboard()
            PopupManager.removePopup(this)
        }
        it.contentDescription = "pscb"
    }
    private val messageView = PasscodeLabel(context)
    private val passcodeField = PinEntryView2(context).also { field ->
        field.tapHandler = {
            field.hideKeyboard()
        }
    }

    companion object {
        private const val reenterPasscodeKey = "pleasereenterpasscode"
    }

    override fun showError() {
        buttonRow.textColor = ThemeColors.plum
    }

    override fun hideKeyboard() {
        buttonRow.textColor = ThemeColors.wine
    }

    override fun showSetupFailed() {
        // Context is read into a local before the popup is removed, so the delayed lambda builds
        // the new popup with that value.
        val context = context
        passcodeField.showKeyboard()
        PopupManager.removePopup(this@PasscodeSetupView)
        after(0.2f) {
            PopupManager.addPopupWithDarkwash(SetupFailedView(context))
            Haptics.error(this@PasscodeSetupView)
        }
    }

    override fun showSetupSucceeded() {
        passcodeField.showKeyboard()
        val context = context
        PopupManager.removePopup(this)
        after(0.2f) {
            PopupManager.addPopupWithDarkwash(PasscodeSetView(context))
            Haptics.success(this@PasscodeSetupView)
        }
        // The counter is incremented only on this success path; neither failure path logs
        // anything.
        CounterLogger.increment(CounterKey.PasscodeActivated)
    }

    override fun show() {
        passcodeField.showKeyboard()
        PopupManager.removePopup(this)
    }

    override fun showMessage(passcode: String) {
        passcodeSetupRequest.submitPasscode(passcode)
    }

    /**
     * Behaves exactly like showSetupFailed: it closes this popup, then 0.2 later opens
     * SetupFailedView with an error haptic.
     */
    override fun showLoading() {
        val context = context
        passcodeField.showKeyboard()
        PopupManager.removePopup(this@PasscodeSetupView)
        after(0.2f) {
            PopupManager.addPopupWithDarkwash(SetupFailedView(context))
            Haptics.error(this@PasscodeSetupView)
        }
    }

    override fun showPasscodeEntry() {
        // This is the only place reenterPasscodeKey is used; the label text is set by key, not by
        // literal text.
        messageView.setText(reenterPasscodeKey)
    }

    override fun hide() {
        super.hide()
    }

    override fun createChildren() {
        width = 310f
        y = App.topInset
        // Re-runs on every App notification until hideAnimation removes it. Example: usableWidth
        // 400 gives x = (400 - 310) / 2 = 45.
        App.addObserver(this) {
            PopupManager.setRootY(PopupManager.offsetX)
            x = (it.usableWidth - width) / 2
        }
        markTransparent()
        layout = afterLayoutOnce(
            verticalLayout(
                top = 23f,
                horizontalMargin = 20f,
                bottom = 10f
            )
        ) {
            // Move the parent up by its window offset and keep this view at the same on-screen position
            val view = parent as? ValidatedLayout
            // as? yields null for any other parent type, so the shift is skipped when there is no
            // parent or it is not a ValidatedLayout.
            if (view is ValidatedLayout) {
                // Example: a parent at window y 80 is set to y = -80, and this view's y grows by
                // 80.
                view.y = -(view.windowLocation.y.toFloat())
                y -= -(view.windowLocation.y.toFloat())
            }
        }
        messageView.percentWidth = 1f

        passcodeField.percentWidth = 1f

        appendChild(messageView)
        appendChild(passcodeField)
        buttonRow.height = 50f
        buttonRow.percentWidth = 1f
        appendChild(buttonRow)
        cancelButton.height = 50f
        cancelButton.percentWidth = 1f
        appendChild(cancelButton)
        // Forms a chain in which buttonRow reports to passcodeField, and passcodeField reports to
        // this view.
        passcodeField.listener = this
        buttonRow.listener = passcodeField

        // Deferred by 0.3, so the call runs after this setup step has returned rather than during
        // it.
        after(0.3f) {
            passcodeField.hideKeyboard()
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawRoundRectWithBorder(rect, ThemeColors.ivory, ThemeColors.slate, 1f, 2f)
    }

    override val showAnimation: TweenAnimation
        get() = super.showAnimation

    override val hideAnimation: TweenAnimation
        get() {
            // Getter with a side effect: every read unregisters the App observer added in
            // createChildren, then delegates to the default animation.
            App.removeObserver(this)
            return super.hideAnimation
        }

    override val transitionType: PopupManager.PopupPosition
        get() = super.transitionType
}
