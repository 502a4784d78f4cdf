package com.calbeza.startupmodule

/**
 * What StartupScreen hears from its setup steps: the start and end of the welcome page
 * (StartupListener), the end of startup and an available update.
 */
interface SetupItemDelegate : StartupListener {
    fun onStartupCompleted()
    fun onUpdateAvailable()
}
