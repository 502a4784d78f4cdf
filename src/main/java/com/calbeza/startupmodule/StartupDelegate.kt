/*
 * Declares callbacks for closing and for primary and secondary button clicks.
 */
package com.calbeza.startupmodule

interface StartupDelegate {
    fun onClose()
    fun onPrimaryClick()
    fun onSecondaryClick()
}
