package com.calbeza.loginlib

import com.calbeza.loginmodule.ContentScope
import com.calbeza.loginmodule.LoginSingleton
import com.calbeza.loginmodule.LoginTypeListener

/**
 * The shell's way into the login: showLogin starts the login the controller's current mode
 * chooses (password popup, passcode or biometric), and the delegate hears when it starts and ends.
 */
class LoginManager private constructor() {
    companion object {
        private val instance: LoginManager = LoginManager()

        fun getInstance(): LoginManager = instance
    }

    private var delegate: LoginTypeListener? = null

    // One delegate at a time: setting another stops the previous one hearing the controller.
    fun setDelegate(delegate: LoginTypeListener) {
        this.delegate?.let { LoginSingleton.getInstance().removeDelegate(it) }
        this.delegate = delegate
        LoginSingleton.getInstance().addDelegate(delegate)
    }

    fun showLogin() {
        LoginSingleton.getInstance().startLogin(ContentScope.DEFAULT)
    }
}
