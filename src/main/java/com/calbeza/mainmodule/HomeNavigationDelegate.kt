/*
 * Navigation and loading-indicator callbacks that HomeCard sends to its owner.
 */
package com.calbeza.mainmodule

interface HomeNavigationDelegate {
    fun openInPlayFromHome(path: String)
    fun navigateToSports(path: String)
    fun hideLoadingIndicator()
    fun openInPlay(path: String)
}
