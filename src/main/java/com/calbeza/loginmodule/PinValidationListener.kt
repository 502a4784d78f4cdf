/*
 * Reports whether PIN rules were obtained: onSuccess or onFailure.
 */
package com.calbeza.loginmodule

interface PinValidationListener {
    fun onSuccess()
    fun onFailure()
}
