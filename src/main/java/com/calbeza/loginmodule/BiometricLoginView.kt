/*
 * Shows a popup with a centred, wrapped message above a full-width PasswordView. Tapping that view
 * removes the popup and asks LoginSingleton to revert authorisation. The panel is 310 wide and
 * paints its own rounded steel background. After its first layout it centres itself within
 * whatever parent holds it. PopupManager owns its display, and dismiss removes it the same way.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.ui.ValidatedLayout
import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextFormat
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName

class BiometricLoginView(context: Context): LayoutContainer(context), PopupComponent {
    private val messageLabel = AttributedTextView(context).apply {
        percentWidth = WidthFraction.Full.value
        autoSizeToTextHeight = true
        textFormat = TextFormat(Typeface.DEFAULT, 15f, ThemeColors.graphite, Gravity.Center, TextTruncation.WrapWord)
        onChanged(BIOMETRIC_FAILED_TEXT, ModuleName.LoginModule)
    }

    private val retryButton = PasswordView(context).apply {
        percentWidth = WidthFraction.Full.value
        // This removes the popup first and then reverts authorisation on the shared LoginSingleton
        // instance.
        tapHandler = {
            PopupManager.removePopup(this@BiometricLoginView)
            LoginSingleton.getInstance().revertAuthorisation()
        }
    }

    var authNotAllowed = false

    override fun createChildren() {
        // Once laid out, the popup centres itself in its parent
        layout = afterLayoutOnce(verticalLayout(horizontalMargin = 20f, top = 20f, bottom = 10f)) {
            // If there is no parent at this point, the centring is skipped.
            parent?.let { container ->
                with(alignOps) {
                    ValidatedLayout.alignOps.align(container, this@BiometricLoginView)
                    ValidatedLayout.alignOps.centerVertically(container, this@BiometricLoginView)
                }
            }
        }
        // The panel width is fixed. Both children use the full width fraction, so they follow this
        // width inside the layout's margins.
        width = 310f
        markTransparent()

        appendChild(messageLabel)
        appendChild(retryButton)
    }

    override fun dismiss() {
        PopupManager.removePopup(this)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.steel, 2f)
    }

    companion object {
        private const val BIOMETRIC_FAILED_TEXT = "biometricloginwasunsuccessful"
    }
}
