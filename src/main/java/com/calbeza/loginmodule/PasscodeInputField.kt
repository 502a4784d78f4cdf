/*
 * A text field that shows its icon only while it holds text. It passes keyboard actions to
 * fieldDelegate: done calls onFocused and next calls onCleared.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import com.calbeza.gen6.ui.PlaceholderTextView
import com.calbeza.gen6.ui.ValidatedLayout

class PasscodeInputField(context: Context) : PlaceholderTextView(context), TextWatcher{

    /**Receives the done and next actions of the keyboard.*/
    var fieldDelegate: InputFieldDelegate? = null

    var icon: ValidatedLayout? = null

    // TextWatcher callbacks.
    override fun afterTextChanged(editable: Editable?) {}

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        // Empty or null text hides the icon, and when no icon is set nothing happens.
        icon?.visible = sequence?.run { length > 0 } ?: false
    }

    override fun createChildren() {
        super.createChildren()
        autoSizeToTextHeight=true

        delegate=this


        paddingLeft = 10f

        textFormat=LoginTextStyles.primaryFormat
        markTransparent()
        enableAutoCorrection=false
        // hide icon
        val icon = icon ?: return
        icon.visible = false
        icon.includeInLayout = false
        placeholderTextFormat=LoginTextStyles.secondaryFormat
    }

    override fun onDone() {
        fieldDelegate?.onFocused()
    }

    override fun onNext() {
        fieldDelegate?.onCleared()
    }

}
