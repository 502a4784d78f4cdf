package com.calbeza.startupmodule

/**
 * Receives dismiss, cancel and retry events from the startup screen, and the main screen's
 * startup-complete and detach events; implementers handle all five.
 */
interface StartupListener2 {
    fun onDismiss()
    fun onCancel()
    fun onRetry()
    fun onStartupComplete()
    fun onDetachView()
}
