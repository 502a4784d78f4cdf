package com.calbeza.loginmodule

/**
 * Single-method callback for dismissal, carrying no result or reason.
 */
internal interface DismissListener {
    fun onDismiss()
}
