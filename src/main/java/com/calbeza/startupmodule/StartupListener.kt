/*
 * Declares the two callbacks that mark the start and end of startup.
 */
package com.calbeza.startupmodule

interface StartupListener {
    fun onStartupStarted()
    fun onStartupFinished()
}
