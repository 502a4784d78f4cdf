/*
 * Holds one shared LoginController; getInstance returns whatever setInstance last stored.
 */
package com.calbeza.loginmodule

internal class LoginSingleton {
    companion object {
        private var instance: LoginController = LoginController()

        fun getInstance(): LoginController = instance
        fun setInstance(value: LoginController) { instance = value }
    }
}
