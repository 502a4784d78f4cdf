/*
 * Shows the passcode-setup failure popup: a title, a wrapped explanation, a 288-wide try-again
 * button in its own padded container, and a full-width cancel button, stacked in a 310-wide steel
 * box. Cancel only removes the popup. Try again removes it and, 0.2 later, opens a fresh
 * PasscodeSetupView, so the user can move back and forth between setup and failure. An App
 * observer repositions the box until hideAnimation is read. The two nested button classes each
 * centre one localized label in a fixed-height area.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

class SetupFailedView(context: Context) : LayoutContainer(context), PopupComponent {
    companion object {
        private const val setupFailedKey = "passcodesetupfailed"
        private const val problemMessageKey = "therehasbeenaproblemsettingupyourpasscode"
    }

    private val titleLabel = AttributedTextView(context).also {
        it.autoSizeToTextHeight = true
        it.percentWidth = WidthFraction.Full.value
        it.textFormat = TextStyle(Typeface.DEFAULT, 15f, ThemeColors.graphite, Gravity.Center, TextTruncation.WrapWord)
        it.onChanged("passcodesetupfailed", ModuleName.LoginModule)
    }
    /**
     * Shares width, wrapping and colour with the title; it differs only in size, 12 against 15,
     * and in its 10 of top padding.
     */
    private val messageLabel = AttributedTextView(context).also {
        it.autoSizeToTextHeight = true
        it.percentWidth = WidthFraction.Full.value
        it.paddingTop = 10f
        it.textFormat = TextStyle(Typeface.DEFAULT, 12f, ThemeColors.graphite, Gravity.Center, TextTruncation.WrapWord)
        it.onChanged("therehasbeenaproblemsettingupyourpasscode", ModuleName.LoginModule)
    }
    private val cancelButton = SetupFailedCancelButton(context).also {
        it.percentWidth = WidthFraction.Full.value
        it.tapHandler = {
            PopupManager.removePopup(this)
        }
    }
    /**
     * Context is captured before removal so that the delayed lambda can build the new
     * PasscodeSetupView after this popup is gone.
     */
    private val tryAgainButton = TryAgainButton(context).also {
        it.tapHandler = {
            val context = context
            PopupManager.removePopup(this)
            after(0.2f) {
                PopupManager.addPopupWithDarkwash(PasscodeSetupView(context))
            }
        }
    }

    override fun createChildren() {
        // This wrapper gives tryAgainButton its own vertical layout, with 22 of space above it,
        // separating it from the message.
        val container = LayoutContainer(context)
        layout = verticalLayout(top = 24f, horizontalMargin = 10f, bottom = 7f)
        width = 310f
        contentDescription = "tab"
        // Keeps the popup at the top inset and centred across usableWidth. It is removed again in
        // hideAnimation.
        App.addObserver(this) {
            // Takes topInset from the notified object on every notification, whereas
            // PasscodeSetupView sets y once from App.
            y = it.topInset
            x = (it.usableWidth - width) / 2
            PopupManager.setRootY(PopupManager.offsetX)
        }
        markTransparent()
        container.layout = verticalLayout(top = 22f)
        container.percentWidth = WidthFraction.Full.value
        container.appendChild(tryAgainButton)
        appendChild(titleLabel)
        appendChild(messageLabel)
        appendChild(container)
        appendChild(cancelButton)
    }

    override val showAnimation: TweenAnimation
        get() = super.showAnimation

    override val hideAnimation: TweenAnimation
        get() {
            // Every read unregisters the observer added in createChildren, so position updates
            // stop once the hide animation is requested.
            App.removeObserver(this)
            return super.hideAnimation
        }

    override val transitionType: PopupManager.PopupPosition
        get() = super.transitionType

    override fun show() {
        PopupManager.removePopup(this)
    }

    override fun hide() {
        super.hide()
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.steel, 2f)
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // Runs after the base layout pass, so alignOps works with positions the vertical layout
        // has already set.
        alignOps.align(this, tryAgainButton)
    }

    /**
     * Fixed 288 by 45 plum button whose label spans its full width and is centred vertically in
     * onLayoutRequested.
     */
    internal class TryAgainButton(context: Context) : ValidatedLayout(context) {
        companion object {
            private const val tryAgainKey = "tryagain"
        }

        private val label = ContextualView(context).also {
            it.autoSizeToTextHeight = true
            it.textFormat = TextStyle(Typeface.DEFAULT_BOLD, 15f, ThemeColors.smoke, Gravity.Center)
            it.onChanged("tryagain", ModuleName.LoginModule)
        }

        override fun onLayoutRequested() {
            // Example: height 45 and label height 18 give y = 22.5 - 9 = 13.5.
            label.y = height / 2 - label.formatter.height / 2
            alignOps.align(this, label)
        }

        override fun createChildren() {
            height = 45f
            width = 288f
            markTransparent()
            // Runs after width is assigned on the line above, so the label gets the full 288.
            label.width = width
            appendChild(label)
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRoundRect(rect, ThemeColors.plum, 2f)
        }
    }
    /**
     * Cancel row for the failure popup: 47 high and full width, with an auto-sized plum label
     * centred in onLayoutRequested.
     */
    internal class SetupFailedCancelButton(context: Context) : ValidatedLayout(context) {
        companion object {
            private const val cancelKey = "cancel"
        }

        private val label = ContextualView(context).also {
            it.autoSizeToTextHeight = true
            it.autoSizeToTextWidth = true
            it.textFormat = TextStyle(Typeface.DEFAULT, 15f, ThemeColors.plum, Gravity.Center)
            it.onChanged("cancel", ModuleName.LoginModule)
        }

        override fun createChildren() {
            height = 47f
            percentWidth = WidthFraction.Full.value
            appendChild(label)
        }

        override fun onLayoutRequested() {
            // Example: width 310 and label width 50 give x = 130.
            label.x = (width - label.formatter.width) / 2
            label.y = (height - label.formatter.height) / 2
        }
    }
}
