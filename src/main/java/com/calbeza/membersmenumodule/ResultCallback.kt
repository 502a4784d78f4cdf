/*
 * Receives a success flag together with the alerts toggle item it concerns.
 */
package com.calbeza.membersmenumodule

interface ResultCallback {

    fun onResultReceived(success: Boolean, toggle: MembersMenuView.AlertsToggleItem)
}
