/*
 * Receives a login request, as passed on by MyBetsLoginPrompt when its button is tapped.
 */
package com.calbeza.mainmodule.tabs.mybets

interface LoginListener {
    fun onLoginRequested()
}
