/*
 * Lets the header's owner react when the login button is tapped.
 */
package com.calbeza.headermodule

interface HeaderDelegate {
    fun onLoginAction()
}
