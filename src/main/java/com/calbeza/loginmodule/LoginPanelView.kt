/*
 * A popup panel, 310 wide, that stacks a biometric failure view above a continue button. Tapping
 * the button removes this panel from PopupManager. After its first layout the panel aligns itself
 * and centres vertically within its parent. Building the children also fires an error haptic.
 */
package com.calbeza.loginmodule

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.Haptics
import app.theme.ThemeColors

internal class LoginPanelView(context: Context): LayoutContainer(context), PopupComponent {
    private val continueButton = ContinueButton(context).apply {
        percentWidth = WidthFraction.Full.value
        tapHandler = { PopupManager.removePopup(this@LoginPanelView) }
    }

    private val infoView = BiometricFailureView(context).apply {
        percentWidth = WidthFraction.Full.value
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.steel, 2f)
    }

    override fun createChildren() {
        width = 310f

        // Once laid out, position the panel within its parent.
        layout = afterLayoutOnce(verticalLayout(10f, 10f, 20f, 10f)) {
            parent?.let {
                ValidatedLayout.alignOps.align(it, this@LoginPanelView)
                ValidatedLayout.alignOps.centerVertically(it, this@LoginPanelView)
            }
        }

        appendChild(infoView)
        appendChild(continueButton)
        // The error haptic fires each time createChildren runs, not when the panel becomes
        // visible.
        Haptics.error(this)
    }

    override fun dismiss() {
        PopupManager.removePopup(this)
    }
}
