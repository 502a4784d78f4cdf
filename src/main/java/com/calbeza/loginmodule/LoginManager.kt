/*
 * Runs a token login with itself as the listener. On data, it loads the stored login preferences
 * and their authentication methods, then resets LoginSingleton after a short delay.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.ui.after
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance

class LoginManager : LoginCallback {
    private val store = LoginService()

    override fun onCancel() {
        // Pending state is cleared only for non-standard logins.
        if (LoginSingleton.getInstance().isNonStandardLogin()) {
            LoginSingleton.getInstance().clearPending()
        }
    }

    override fun onMembersResponse(data: MembersResponse) {}

    override fun onData(result: ByteArray) {
        // Stored login preferences: the cached instance, else the one saved as JSON, else a new one
        val preferences: LoginPreferences = UserPreferences.initializeAdditionalPreferences<LoginPreferences>()
        preferences.loadAuthenticationMethods {}
        after(0.5f) {
            LoginSingleton.getInstance().reset()
        }
    }

    override fun onError() {}

    fun detach() {
        // The listener is set before the call so that callbacks from loginWithToken reach this
        // object.
        store.listener = this
        store.loginWithToken()
    }
}
