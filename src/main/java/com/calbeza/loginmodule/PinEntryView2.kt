/*
 * Drives a four-digit PIN set-up. A 1-by-1 number field feeds text changes to this watcher, which
 * treats growth as an appended digit and shrinkage as a deletion, and mirrors each on
 * PinEntryView's dots. The entry moves through PinState: the first PIN is checked against pattern
 * and blacklist rules from the stored login preferences and kept when Next is tapped, then a
 * second entry is compared with it. A rejection clears the entry, shows a localized message and
 * shakes the dots. Outcomes go to the PasscodeView2 listener.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import com.calbeza.gen6.ui.InputType
import com.calbeza.gen6.ui.TextInputField
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.regex.Pattern
import kotlin.reflect.full.createInstance

internal class PinEntryView2(context: Context) : ValidatedLayout(context), TextWatcher, OnNextListener {

    companion object {
        private const val PIN_LENGTH = 4
        private const val CONSECUTIVE_PATTERN_KEY = "Consecutive"
        private const val SAME_DIGIT_PATTERN_KEY = "SameDigitRepeating"
        private const val WEAK_PIN_MESSAGE_KEY = "pleasechooseastrongerpasscode"
        private const val PIN_MISMATCH_MESSAGE_KEY = "passcodesdidnotmatch"
    }

    enum class PinState {
        PIN_NOT_ENTERED,
        PIN_ENTERED_ONCE,
        PIN_SET_UP_SUCCESSFULLY
    }

    class PinPreferencesTypeToken : TypeToken<LoginPreferences>()

    /**
     * Sized 1 by 1 so it takes almost no room while still receiving typed digits, with this view
     * as its delegate.
     */
    private val keyboard = TextInputField(context).apply {
        keyboardType = InputType.Number
        delegate = this@PinEntryView2
        width = 1f
        height = 1f
    }

    private val pinFields: PinEntryView = PinEntryView(context)

    /**
     * Number of completed shake runs; it returns to 0 after the third run.
     */
    private var shakeCount = 0
    /**
     * Consecutive confirmation mismatches; a mismatch while it is 2 resets it and calls
     * showLoading instead.
     */
    private var mismatchCount = 0
    /**
     * Input length seen at the previous text change, used to tell typing from deletion.
     */
    private var lastTextLength = 0
    /**
     * PIN kept at the first stage and compared against in confirmPin.
     */
    private var firstEnteredPin = ""
    private var enteredPin = ""
    private var pinState = PinState.PIN_NOT_ENTERED

    var listener: PasscodeView2? = null

    private fun isPinAllowed(): Boolean {
        // Cached preferences first, then the stored JSON, else a default instance
        val preferencesKey = LoginPreferences::class.qualifiedName
        val loginPreferences = UserPreferences.initializeAdditionalPreferences<LoginPreferences>()

        // With no pinRules stored, every PIN is allowed.
        val pinRules = loginPreferences.pinRules ?: return true

        // Each pattern is optional; a missing key skips its check. find() rejects a match anywhere
        // in the PIN, not only the whole string.
        val patternConsecutive = pinRules.InvalidPinPatterns[CONSECUTIVE_PATTERN_KEY]
        if (patternConsecutive != null) {
            val ptn = Pattern.compile(patternConsecutive)
            if (ptn.matcher(enteredPin).find()) {
                showWeakPinError()
                return false
            }
        }

        val patternSameDigit = pinRules.InvalidPinPatterns[SAME_DIGIT_PATTERN_KEY]
        if (patternSameDigit != null) {
            val ptn = Pattern.compile(patternSameDigit)
            if (ptn.matcher(enteredPin).find()) {
                showWeakPinError()
                return false
            }
        }

        // Exact-match blacklist of whole PINs.
        if (pinRules.SpecificInvalidPins.contains(enteredPin)) {
            showWeakPinError()
            return false
        }

        return true
    }

    override fun onLayoutRequested() {
        // Dots are 21 units apart, starting 37 left of centre. With a width of 200, the four dots
        // land at x 63, 84, 105 and 126, all at y 25.
        var dotX = width / 2f - 37f
        pinFields.pinDots.forEach {
            it.x = dotX
            it.y = 25f
            dotX += 21f
        }
        alignOps.align(this, pinFields.messageLabel)
    }

    private fun showWeakPinError() {
        pinFields.messageLabel.onChanged(WEAK_PIN_MESSAGE_KEY, ModuleName.LoginModule)
        // A rejected first PIN sends the whole flow back to the start.
        resetToState(PinState.PIN_NOT_ENTERED)
    }

    private fun appendDigit(c: Char) {
        // Digits past the fourth are dropped, but the stage check below still runs on each further
        // keystroke.
        if (enteredPin.length < PIN_LENGTH) {
            pinFields.messageLabel.text = ""
            enteredPin += c
            // Index is length - 1, so the first digit marks dot 0.
            pinFields.pinDots[enteredPin.length - 1].showInactive()
        }

        // PIN_SET_UP_SUCCESSFULLY does nothing on a full entry.
        if (enteredPin.length == PIN_LENGTH) {
            when (pinState) {
                PinState.PIN_NOT_ENTERED -> {
                    if (isPinAllowed()) {
                        listener?.showError()
                    }
                }
                PinState.PIN_ENTERED_ONCE -> {
                    confirmPin()
                }
                else -> {}
            }
        }
    }

    private fun deleteDigit() {
        if (enteredPin.isEmpty()) return
        enteredPin = enteredPin.dropLast(1)
        // After dropping a digit, the length equals the removed digit's dot index: "123" becomes
        // "12" and restores dot 2.
        pinFields.pinDots[enteredPin.length].showActive()
        listener?.hideKeyboard()
        // Editing after success returns to confirmation, so Next must be tapped again.
        if (pinState == PinState.PIN_SET_UP_SUCCESSFULLY) {
            pinState = PinState.PIN_ENTERED_ONCE
        }
    }

    // Shakes the dots right, left and back, repeating until three runs have completed
    private fun runShakeAnimation() {
        // Each run chains three tweens of 0.05, 0.1 and 0.05 and recurses from onComplete.
        // Resetting the count lets the next rejection shake three times again.
        if (shakeCount < 3) {
            tween({ pinFields.x = it }, { pinFields.x }, { 6f }, 0.05f)
                .then { tween({ pinFields.x = it }, { pinFields.x }, { -6f }, 0.1f) }
                .then { tween({ pinFields.x = it }, { pinFields.x }, { 0f }, 0.05f) }
                .onComplete {
                    shakeCount++
                    runShakeAnimation()
                }
        } else {
            shakeCount = 0
        }
    }

    private fun confirmPin() {
        // A match leaves mismatchCount unchanged.
        if (firstEnteredPin == enteredPin) {
            listener?.showError()
        } else if (mismatchCount == 2) {
            mismatchCount = 0
            listener?.showLoading()
        } else {
            mismatchCount++
            pinFields.messageLabel.onChanged(PIN_MISMATCH_MESSAGE_KEY, ModuleName.LoginModule)
            // firstEnteredPin is kept, so only the confirmation is re-entered.
            resetToState(PinState.PIN_ENTERED_ONCE)
        }
    }

    /**
     * Clears the digits and dots and sets the stage, but leaves firstEnteredPin and lastTextLength
     * as they are.
     */
    fun resetToState(state: PinState) {
        pinFields.activateAllDots()
        pinState = state
        enteredPin = ""
        runShakeAnimation()
    }

    fun showKeyboard() {
        keyboard.hideKeyboard()
    }

    override fun onNextTapped() {
        // Next acts only on a full four-digit entry. Here it saves the first PIN and clears the
        // dots for confirmation.
        if (pinState == PinState.PIN_NOT_ENTERED && enteredPin.length == PIN_LENGTH) {
            pinFields.activateAllDots()
            firstEnteredPin = enteredPin
            enteredPin = ""
            pinState = PinState.PIN_ENTERED_ONCE
            listener?.showPasscodeEntry()
            listener?.hideKeyboard()
        } else if (pinState == PinState.PIN_ENTERED_ONCE && enteredPin.length == PIN_LENGTH) {
            pinState = PinState.PIN_SET_UP_SUCCESSFULLY
            listener?.showMessage(enteredPin)
        }
    }

    override fun afterTextChanged(editable: Editable?) {
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun createChildren() {
        height = 60f
        markTransparent()
        appendChild(keyboard)
        appendChild(pinFields)
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        if (sequence == null) return
        // Only the change in length counts. Growth appends just the last character, so several
        // characters added at once give one digit. An equal length is ignored.
        if (sequence.length < lastTextLength) {
            deleteDigit()
        } else if (sequence.length > lastTextLength) {
            appendDigit(sequence.last())
        }
        lastTextLength = sequence.length
    }

    fun hideKeyboard() {
        keyboard.showKeyboard()
    }
}
