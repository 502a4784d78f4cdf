/*
 * Shows a 310-wide popup card confirming a passcode was set, with a main message, a smaller
 * follow-up line and a continue button that removes the popup through PopupManager. createChildren
 * stacks the two wrapped labels and then a nested full-width container that holds the button.
 * After the first layout pass it shifts the parent and this view by opposite amounts. Each layout
 * request registers an App observer that centres the card horizontally at the top inset, and
 * reading hideAnimation removes that observer.
 */
package com.calbeza.loginmodule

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
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App

class PasscodeSetView (context: Context) : LayoutContainer(context), PopupComponent {

    private val passcodeSetLabel = AttributedTextView(context).apply {
        percentWidth = WidthFraction.Full.value
        autoSizeToTextHeight = true

        textFormat = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 15f,
            color = ThemeColors.graphite,
            alignment = Gravity.Center,
            lineBreakMode = TextTruncation.WrapWord
        )

        onChanged(passcodeSetText, ModuleName.LoginModule)
    }

    private val nextTimeLabel = AttributedTextView(context).apply {
        paddingTop = 11f
        percentWidth = WidthFraction.Full.value
        autoSizeToTextHeight = true

        textFormat = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 12f,
            color = ThemeColors.graphite,
            alignment = Gravity.Center,
            lineBreakMode = TextTruncation.WrapWord
        )

        onChanged(nextTimeText, ModuleName.LoginModule)
    }

    private val continueButton = ContinueButton2(context).apply {
        percentWidth = WidthFraction.Full.value

        // Tapping takes the same removal path as hide(). The label this@PasscodeSetView is needed
        // because the lambda sits inside ContinueButton2's apply block.
        tapHandler = {
            PopupManager.removePopup(this@PasscodeSetView)
        }
    }

    override fun createChildren() {
        width = 310f

        // For example, with the parent at window y 80, the parent's y becomes -80 and this view's
        // y goes up by 80.
        layout = afterLayoutOnce(verticalLayout(0f, 22f, 10f, 0f)) {
            // Shift the parent up by its offset and move this view down by the same amount
            (parent as? ValidatedLayout)?.apply {
                y = -windowLocation.y

                // Subtracting the negated offset adds windowLocation.y to this view's y.
                this@PasscodeSetView.y -= -windowLocation.y
            }
        }

        markTransparent()

        appendChild(passcodeSetLabel)
        appendChild(nextTimeLabel)

        // The button gets its own full-width container with its own layout values (20 and 18),
        // kept apart from the outer layout. That container is attached to this view before the
        // button is added to it.
        LayoutContainer(context).apply {
            layout = verticalLayout(0f, 20f, 0f, 18f)

            percentWidth = WidthFraction.Full.value

            this@PasscodeSetView.appendChild(this)

            appendChild(continueButton)
        }
    }

    override fun hide() {
        PopupManager.removePopup(this)
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()

        // x centres the 310-wide card: a usableWidth of 1080 gives (1080 - 310) / 2 = 385. y
        // places the card at the top inset.
        App.addObserver(this) { app ->
            x = (app.usableWidth - width) / 2
            y = app.topInset
        }

        // The button is aligned after the observer is registered, within the same layout request.
        alignOps.align(this, continueButton)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.steel, 2f)
    }

    /**
     * Reading this property unregisters the App observer as a side effect, so positioning updates
     * stop once the hide animation is fetched.
     */
    override val hideAnimation: TweenAnimation get() {
        App.removeObserver(this)
        return super.hideAnimation
    }

    companion object {
        private const val passcodeSetText = "your4digitpasscodeisnowset"
        private const val nextTimeText = "nexttime"
    }
}
