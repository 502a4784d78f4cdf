/*
 * A bordered decimal text field for the deposit amount, with a small hint label inside it that
 * shows the "minimum" text followed by a formatted amount. createChildren builds the hint and
 * placeholder. It then fills the field from the stored balance when that balance is positive,
 * taking the balance preferences from a shared cache, then stored JSON, else a fresh instance.
 * onLayoutRequested sizes the hint before aligning it. As a TextWatcher, onTextChanged restores
 * the last accepted text after a rejected edit; otherwise it records the text, switches the text
 * style and passes the raw text to the DepositDelegate.
 */
package com.calbeza.quickdepositmodule

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import com.calbeza.applicationpreferences.BalancePreferences
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.InputType
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextInputField
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.CurrencyFormat
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance
import app.theme.ThemeColors

internal class QuickDepositAmountField(context: Context, private val depositDelegate: DepositDelegate) : TextInputField(context), TextWatcher {

    private val amountInput = ContextualView(context)
    /**
     * Read only once, in createChildren, to build the hint, so changing it afterwards leaves the
     * hint unchanged.
     */
    var amount = "1.00"
    var borderWidth = 1f
        set(width) {
            // Each new width or colour repaints the border.
            field = width
            invalidateGraphics()
        }
    var borderColor = ThemeColors.slate
        set(color) {
            field = color
            invalidateGraphics()
        }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        val corner = 2f
        // Fills the bounds with a smoke rounded rectangle of corner radius 2, outlined in the
        // current border colour and width.
        graphics.drawRoundRectWithBorder(rect, ThemeColors.smoke, borderColor, borderWidth, corner)
    }

    override fun createChildren() {
        paddingLeft = 10f
        percentWidth = 70f / 100f
        height = 44f
        amountInput.autoSizeToTextHeight = true
        textFormat = QuickDepositSection.bodyText
        placeholderTextFormat = QuickDepositSection.labelNatural
        keyboardType = InputType.NumberDecimal
        caretColor = ThemeColors.ebony
        contentDescription = "qda"
        with(amountInput) {
            textFormat = QuickDepositSection.tinyCenter
            // The placeholder is zero with the user's decimal separator, or '.' when none is set.
            val amountWithDecimalSeperator = CurrencyFormat.normalizeDecimals(DataRegistry.userSettings.currencyDecimalSeparator ?: '.', "0.00")
            this@QuickDepositAmountField.placeholder = CurrencyFormat.format(amountWithDecimalSeperator)
            val formattedAmount = CurrencyFormat.format(CurrencyFormat.normalizeDecimals(DataRegistry.userSettings.currencyDecimalSeparator ?: '.', amount))
            // The hint text is the module's "minimum" text, a space, then the amount formatted
            // once here, e.g. "1.00" formatted with the user's separator.
            onChangedWithTransform("minimum", ModuleName.QuickDepositModule) {
                "$it $formattedAmount"
            }
        }
        with(amountInput) {
            autoSizeToTextWidth = true
        }

        appendChild(amountInput)
        super.createChildren()
        markTransparent()
        // Cached preferences first, then the stored JSON, else a fresh instance
        val preferencesKey = BalancePreferences::class.qualifiedName
        // A class with no qualified name has no key, so a fresh instance is used and nothing is
        // cached.
        val storedPreferences: JsonSerializable = if (preferencesKey == null) {
            BalancePreferences::class.createInstance()
        } else {
            val cached = UserPreferences.additionalPreferencesMap[preferencesKey]
            if (cached != null) {
                // The cast throws if another type is cached under this key.
                cached as BalancePreferences
            } else {
                val json = UserPreferences.userPrefs?.getString(preferencesKey, null)
                val loaded: JsonSerializable = if (json != null) {
                    try {
                        Gson().fromJson(json, object : TypeToken<BalancePreferences>() {}.type)
                    } catch (e: Exception) {
                        BalancePreferences::class.createInstance()
                    }
                } else {
                    BalancePreferences::class.createInstance()
                }
                // The result is cached even when it is a fresh instance after a parse failure, so
                // later reads skip the JSON.
                UserPreferences.additionalPreferencesMap[preferencesKey] = loaded
                loaded
            }
        }
        val balancePreferences = storedPreferences as BalancePreferences
        // Only a positive balance fills the field, e.g. 25.5 becomes "25.5". Seeding lastValidText
        // means a rejected first edit falls back to it.
        if (balancePreferences.getBalance() > 0.0) {
            text = balancePreferences.getBalance().toString()
            lastValidText = text
        }
        delegate = this
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // The hint takes its text and size first, then is centred, clear of the amount typed at the field's left.
        amountInput.validate()
        ValidatedLayout.alignOps.align(this, amountInput)
        ValidatedLayout.alignOps.centerVertically(this, amountInput)
    }

    // True when the character at the given position from the end is the given one
    private fun String.hasCharFromEnd(char: Char, index: Int): Boolean {
        // Index 0 is the last character, e.g. "12.345" with index 3 checks '.' at position 2.
        return length > index && this[length - 1 - index] == char
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Rejects text longer than 10 characters or with three digits after a '.' or ','
        // separator. For example, "5.123" is rejected and "5.12" is kept. On rejection the last
        // accepted text, or empty, is restored and the caret moves to its end.
        if ((text?.length ?: 0) > 10 || text?.hasCharFromEnd(".".single(), 3) == true || text?.hasCharFromEnd(",".single(), 3) == true) {
            text = lastValidText ?: ""
            setSelection(text?.length ?: 0)
            return
        }
        lastValidText = text
        // bodyText2 styles entered text; bodyText is used for an empty field.
        textFormat = if(text.isNotEmpty()) QuickDepositSection.bodyText2 else QuickDepositSection.bodyText
        depositDelegate.onAmountChanged(s.toString())
    }

    override fun afterTextChanged(s: Editable?) = Unit
    /**
     * Null until the first accepted edit or a balance fill, so a rejection before then clears the
     * field.
     */
    private var lastValidText: String? = null
}
