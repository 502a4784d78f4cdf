/*
 * Declares callbacks for dismissal, cancellation and retry events.
 */
package com.calbeza.startupmodule

interface StartupListener2 {
    fun onDismiss()
    fun onCancel()
    fun onRetry()
}
