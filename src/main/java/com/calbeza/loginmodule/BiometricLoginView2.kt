/*
 * Shows a modal card: show() registers it with PopupManager, createChildren stacks a word-wrapped,
 * centred label above a ContinueSection, and a tap on that section removes this same instance from
 * PopupManager. paintGraphics fills the card's rect with a steel rounded rectangle of radius 2
 * behind the children.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.ui.ValidatedLayout
import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

class BiometricLoginView2(context: Context) : LayoutContainer(context), PopupComponent {

    private val label = AttributedTextView(context).apply {
        percentWidth = WidthFraction.Full.value
        autoSizeToTextHeight = true
        textFormat = TextStyle(Typeface.DEFAULT, 16f, ThemeColors.khaki, Gravity.Center, TextTruncation.WrapWord)
        onChanged(biometricLoginFlag, ModuleName.LoginModule)
    }

    private val tapView = ContinueSection(context).apply {
        percentWidth = WidthFraction.Full.value
        // this@BiometricLoginView2 is required here because a plain this would refer to the
        // ContinueSection, not the popup.
        tapHandler = { PopupManager.removePopup(this@BiometricLoginView2) }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.steel, 2f)
    }

    override fun show() {
        PopupManager.addPopup(this)
    }

    override fun createChildren() {
        width = 310f
        // The block passed to afterLayoutOnce aligns the card and centres it vertically in its
        // parent, and it does nothing while the card has no parent.
        layout = (afterLayoutOnce(verticalLayout(20f, 20f, 20f, 10f)) {
            parent?.let {
                ValidatedLayout.alignOps.align(it, this)
                ValidatedLayout.alignOps.centerVertically(it, this)
            }
        })
        // Append order sets the vertical order: the label sits above the tap section.
        appendChild(label)
        appendChild(tapView)
    }

    companion object {
        private const val biometricLoginFlag = "biometricloginisnowenabled"
    }
}
