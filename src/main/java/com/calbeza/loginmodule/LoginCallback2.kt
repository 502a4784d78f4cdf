/*
 * A callback contract for action, close, start, stop and ContentScope state-change notifications.
 */
package com.calbeza.loginmodule

interface LoginCallback2 {
    fun onAction()

    fun close()

    fun onStateChanged(scope: ContentScope)

    fun onStart()
    fun onStop()
}
