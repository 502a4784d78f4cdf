/*
 * Asks the MainScreen to reload if it is connected, and passes ForceLogoutAction along.
 */
package com.calbeza.mainmodule

internal class SessionReloadAction(private val mainScreen: MainScreen) : () -> Unit {
    override fun invoke() {
        mainScreen.reloadIfConnected(ForceLogoutAction)
    }
}
