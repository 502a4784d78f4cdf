/*
 * Collects a four-digit passcode. A 1x1 number field raises the keyboard and reports edits to this
 * view through TextWatcher, and the view builds the passcode digit by digit and mirrors it on
 * AttemptsIndicator dots. When the fourth digit arrives, the passcode goes to passcodeModal.
 * resetPasscode then shakes the dots, records a failed attempt and clears the stored digits.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.ui.ValidatedLayout
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import com.calbeza.gen6.ui.InputType
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.TextInputField
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout

internal class PasscodeView(context: Context) : LayoutContainer(context), TextWatcher {

    private val keypad = TextInputField(context).apply { keyboardType = InputType.Number; delegate = this@PasscodeView; width = 1f; height = 1f }
    private val dotsView = AttemptsIndicator(context)
    /**
     * Never longer than maxPasscodeLength; digits typed past the fourth are ignored.
     */
    private var passcode = ""
    var passcodeModal: PasscodeLoginView? = null
    private var lastTextLength = 0
    private var shakeCount = 0

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        ValidatedLayout.alignOps.align(this, dotsView)
    }
    override fun createChildren() {
        layout = verticalLayout(0f, 18f, 0f, 14f)
        markTransparent()
        appendChild(keypad)
        dotsView.percentWidth = 1f
        appendChild(dotsView)
    }

    fun showKeypad() {
        keypad.showKeyboard()
    }



    fun resetPasscode() {
        runShakeAnimation()
        dotsView.recordFailedAttempt()
        passcode = ""
    }
    private fun appendDigit(digit: Char) {
        if (passcode.length < maxPasscodeLength) {
            passcode += digit
            // Marks the dot for the digit just added, e.g. the first digit marks index 0.
            dotsView.markDotFailed(passcode.length - 1)
            if (passcode.length == maxPasscodeLength) {
                // Only an exact length of four submits. Nothing here clears passcode, so
                // resetPasscode must run before new digits are accepted.
                passcodeModal?.submitPasscode(passcode)
            }
        }
    }
    private fun deleteDigit() {
        if (passcode.isEmpty()) return
        passcode = passcode.dropLast(1)
        // After the drop, the length equals the removed digit's index: "123" becomes "12", and dot
        // 2 is reset.
        dotsView.resetDot(passcode.length)
    }

    fun hideKeypad() {
        keypad.hideKeyboard()
    }

    // Shakes the dots three times, then resets the counter.
    private fun runShakeAnimation() {
        // Each pass moves dotsView.x to 6, then -6, then 0, over 0.05, 0.1 and 0.05, and then
        // increments shakeCount and recurses. Passes run at counts 0, 1 and 2, and at 3 the
        // counter goes back to 0 so the next reset shakes again.
        if (shakeCount < 3) {
            tween({ dotsView.x = it }, { dotsView.x }, { 6f }, 0.05f)
                .then { tween({ dotsView.x = it }, { dotsView.x }, { -6f }, 0.1f) }
                .then { tween({ dotsView.x = it }, { dotsView.x }, { 0f }, 0.05f) }.onComplete { shakeCount++
                    runShakeAnimation()
                }
        } else {
            shakeCount = 0
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    /**
     * Edits are inferred only from the change in length against lastTextLength. Any growth appends
     * one digit from last(), any shrink deletes one, and equal length changes nothing.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        s?.let {
            if (it.length < lastTextLength) {
                deleteDigit()
            } else if (it.length > lastTextLength) {
                appendDigit(it.last())
            }
            lastTextLength = it.length
        }
    }
    override fun afterTextChanged(s: Editable?) {}

    companion object {
        private const val maxPasscodeLength = 4
    }

}
