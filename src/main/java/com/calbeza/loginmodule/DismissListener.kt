/*
 * A single-method callback that an owner implements to hear about a dismissal.
 */
package com.calbeza.loginmodule

interface DismissListener {
    fun onDismiss()
}
