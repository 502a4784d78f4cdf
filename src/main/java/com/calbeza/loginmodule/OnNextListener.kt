/*
 * Callback that NextButtonView's tap handler invokes through its nullable listener.
 */
package com.calbeza.loginmodule

internal interface OnNextListener {
    fun onNextTapped()
}
