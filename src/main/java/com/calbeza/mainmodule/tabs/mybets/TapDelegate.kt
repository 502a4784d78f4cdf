/*
 * Receives taps from LoginButton; MyBetsLoginPrompt implements it through DelegateTab.
 */
package com.calbeza.mainmodule.tabs.mybets

interface TapDelegate {
    fun onLoginTapped()
}
