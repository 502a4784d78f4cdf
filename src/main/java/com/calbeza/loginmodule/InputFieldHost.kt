/*
 * A layout item that exposes a passcode input field and a settable border color.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.LayoutItem

interface InputFieldHost: LayoutItem {
    val inputField: PasscodeInputField
    var borderColor: ArgbColor
}
