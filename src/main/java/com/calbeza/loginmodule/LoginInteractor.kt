/*
 * Connects a LoginService to a LoginListener2, turning the service's callbacks into either success
 * or an INTERNAL error. After successful data it also loads the stored login preferences and
 * refreshes their authentication methods.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance

internal class LoginInteractor: LoginCallback {
    var listener: LoginListener2? = null
    private val service by lazy{LoginService()}
    private var rememberUser: Boolean = false

    fun login(username: String, password: String, rememberUser: Boolean) {
        this.rememberUser = rememberUser
        // Must be set before calling login so that the service's callbacks reach this object.
        this.service.listener = this
        this.service.login(username, password, rememberUser)
    }

    override fun onData(result: ByteArray) {
        // The listener is told of success before the preferences are loaded.
        listener?.onLoginSuccess()

        val loginPrefs: LoginPreferences
        // Load the stored login preferences, or a new instance, and refresh its authentication methods
        val prefKey = LoginPreferences::class.qualifiedName
        if (prefKey != null) {
            // getOrPut caches the instance under the class name, so the stored JSON is parsed only
            // while no entry exists. If no string is stored or the JSON can't be read, a fresh
            // instance is made, which needs a constructor that can be called without arguments.
            loginPrefs = UserPreferences.additionalPreferencesMap.getOrPut(prefKey) {
                UserPreferences.userPrefs?.getString(prefKey, null)?.let {
                    try {
                        val type = object : TypeToken<LoginPreferences>() {}.type
                        Gson().fromJson(it, type)
                    } catch (e: Exception) {
                        LoginPreferences::class.createInstance()
                    }
                } ?: LoginPreferences::class.createInstance()
            } as LoginPreferences
        } else {
            loginPrefs = LoginPreferences::class.createInstance()
        }
        loginPrefs.loadAuthenticationMethods{}
    }

    override fun onError() {
        listener?.onLoginError(LoginErrorCode.INTERNAL)
    }

    override fun onCancel() {
        if (LoginSingleton.getInstance().shouldResetOnCancel()) {
            LoginSingleton.getInstance().reset()
        }
        listener?.onLoginError(LoginErrorCode.INTERNAL)
    }

    override fun onMembersResponse(data: MembersResponse) {

    }
}
