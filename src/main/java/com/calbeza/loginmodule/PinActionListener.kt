/*
 * Declares two no-argument callbacks, onDismiss and onConfirm.
 */
package com.calbeza.loginmodule

interface PinActionListener {
    fun onDismiss()
    fun onConfirm()
}
