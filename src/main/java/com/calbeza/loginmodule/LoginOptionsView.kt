/*
 * Popup offering biometric or passcode login, stacked vertically and kept centred in its parent
 * after every layout pass. Each button's tap reports to the optional delegate. The biometric tap
 * also zeroes the stored attempt count, and the passcode tap closes the popup. showBiometricSetup
 * and showLoginAlternative each replace this popup with another darkwashed popup and give matching
 * haptic feedback.
 */
package com.calbeza.loginmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayout
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.CounterKey
import com.calbeza.gen6.util.CounterLogger
import com.calbeza.gen6.util.Haptics
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance

class LoginOptionsView(context: Context) : LayoutContainer(context), PopupComponent {

    var delegate: LoginListener? = null

    private val titleLabel = BiometricIconsView(context).apply {
        percentWidth = WidthFraction.Full.value
    }

    private val biometricToggle = BiometricsLabel(context).apply {
        percentWidth = WidthFraction.Full.value
        // Runs once: the handler clears itself before notifying, so later taps do nothing. The
        // attempt reset happens even when no delegate is set.
        tapHandler = {
            // Cached preferences first, then the stored JSON, else a fresh instance.
            val key = LoginPreferences::class.qualifiedName
            val preferences: LoginPreferences = UserPreferences.initializeAdditionalPreferences<LoginPreferences>()
            preferences.attempts = 0
            tapHandler = null
            this@LoginOptionsView.delegate?.onBiometricComplete()
        }
    }

    private val passcodeButton = AuthPromptView(context).apply {
        percentWidth = WidthFraction.Full.value
        // The delegate is told before the popup is removed, and the popup is removed even when
        // delegate is null.
        tapHandler = {
            this@LoginOptionsView.delegate?.onPasscodeRequested()
            PopupManager.removePopup(this@LoginOptionsView)
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.steel, 2f)
    }

    override fun createChildren() {
        width = 310f

        // The block runs after each vertical layout pass, so the position follows any size change;
        // with no parent, nothing is aligned.
        layout = afterLayout(verticalLayout(20f, 25f, 20f, 20f)) {
            // Re-align within the parent after each layout pass.
            parent?.let { container ->
                ValidatedLayout.alignOps.align(container, this)
                ValidatedLayout.alignOps.centerVertically(container, this)
            }
        }

        appendChild(titleLabel)
        appendChild(biometricToggle)
        appendChild(passcodeButton)
    }

    override fun dismiss() {
        PopupManager.removePopup(this)
    }

    /**
     * This popup is removed first so that only the new setup popup remains; then success haptics
     * play and the setup is counted.
     */
    fun showBiometricSetup() {
        PopupManager.removePopup(this)
        PopupManager.addPopupWithDarkwash(BiometricLoginView2(context))
        Haptics.success(this)
        CounterLogger.increment(CounterKey.BiometricLoginSetup)
    }

    fun showLoginAlternative() {
        PopupManager.removePopup(this)
        PopupManager.addPopupWithDarkwash(LoginPanelView(context))
        Haptics.error(this)
    }
}
