/*
 * Bordered numeric entry field capped at three characters. createChildren sets its styles,
 * keyboard and size. paintGraphics draws a rounded box in the current border colour and width.
 * onTextChanged enforces the cap and switches between the filled and empty text styles. Changing
 * borderColor or borderScale repaints the field at once.
 */
package com.calbeza.quickdepositmodule

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.InputType
import com.calbeza.gen6.ui.PlaceholderTextView
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

internal class CvvInputField(context: Context) : PlaceholderTextView(context), TextWatcher {

    /**
     * Setting it redraws the box, and onTextChanged resets it to slate when the field is emptied.
     */
    var borderColor: ArgbColor = ThemeColors.slate
        set(value) {
            field = value
            invalidateGraphics()
        }

    /**
     * paintGraphics uses this value as the border width.
     */
    var borderScale: Float = 1f
        set(value) {
            field = value
            invalidateGraphics()
        }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawRoundRectWithBorder(
            rect = rect,
            fillColor = ThemeColors.smoke,
            borderColor = borderColor,
            borderWidth = borderScale,
            cornerRadius = 2f
        )
    }

    override fun createChildren() {
        super.createChildren()
        markTransparent()
        // The field is its own delegate, which is the object carrying the TextWatcher callbacks
        // below.
        delegate = this
        textFormat = QuickDepositSection.bodyText
        placeholderTextFormat = QuickDepositSection.labelNatural
        keyboardType = InputType.Number

        caretColor = ThemeColors.ebony

        contentDescription = "cvt"

        onChanged("cv2", ModuleName.QuickDepositModule)

        // The field takes 30 percent of the parent width at a fixed height of 44.
        percentWidth = 0.3f
        height = 44f
        paddingLeft = 10f
    }

    /**
     * Holds the last accepted text of at most three characters and is restored when an edit runs
     * too long; it stays null until the first accepted edit.
     */
    private var lastText: String? = null

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val currentText = text

        // An edit longer than three characters is undone. For example, typing 4 after 123 gives
        // 1234, so the text returns to 123 and the caret moves to position 3.
        if ((currentText?.length ?: 0) > 3) {
            text = lastText ?: ""
            setSelection(text?.length ?: 0)
        } else {
            lastText = text

            // Text switches the field to the filled style. Empty text restores the default style and the
            // slate border.
            if (text.isNotEmpty()) {
                textFormat = QuickDepositSection.bodyText2
            } else {
                textFormat = QuickDepositSection.bodyText
                borderColor = ThemeColors.slate
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}
}
