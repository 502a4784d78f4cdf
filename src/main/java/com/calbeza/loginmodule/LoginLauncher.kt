/*
 * When constructed for a user who is neither logged in nor past a completed login, starts a token
 * login through LoginManager. On a state change, it runs that token login again for a logged-in
 * user. Otherwise it opens a LoginView popup over a dark wash and stores the view so close can
 * animate it. Until such a view exists, close does nothing.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.sportsbook.App

class LoginLauncher : LoginCallback2 {
    private val manager = LoginManager()
    private var loginView: LoginView? = null

    init {
        if (!DataRegistry.user.isLoggedIn && !LoginSingleton.getInstance().isLoginCompleted) {
            manager.detach()
        }
    }

    override fun onAction() {}

    override fun onStart() {}

    override fun onStop() {}

    override fun close() {
        loginView?.animateIntoView()
    }

    override fun onStateChanged(type: ContentScope) {
        if (DataRegistry.user.isLoggedIn) {
            manager.detach()
        } else {
            App.applicationContext?.let { context ->
                loginView = LoginView(context).apply {
                    this.canShowKML = true
                }.also {
                    PopupManager.addPopupWithDarkwash(it, 0f)
                }
            } ?: ErrorReporter.trace("App context not available for login")
        }
    }
}
