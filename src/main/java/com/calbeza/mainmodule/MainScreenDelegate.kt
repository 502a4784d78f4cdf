package com.calbeza.mainmodule

/**
 * The view holding the main screen (the splash view), held weakly by MainScreen.delegate.
 */
interface MainScreenDelegate {
    /** A restricted, update-required or location splash now covers the main screen. */
    fun onStartupScreenShown()

    /** A video bet opened or closed; the main screen's paused state changed with it. */
    fun onVideoBetChanged()
}
