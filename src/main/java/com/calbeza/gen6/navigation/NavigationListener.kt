/*
 * Callbacks from Navigator; only onContentChanged has an empty default body.
 */
package com.calbeza.gen6.navigation

interface NavigationListener {

    fun onNavigated(pageData: String, flags: Int?)

    fun onContentChanged(to: NavigationContent) {
    }
}
