/*
 * Callbacks through which popup views report an accept or dismiss choice.
 */
package com.calbeza.sportsbook.locale.mainmodule

interface StatePopupListener {
    fun onDismiss()

    fun onAccepted()
}
