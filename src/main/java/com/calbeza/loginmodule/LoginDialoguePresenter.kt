/*
 * Owns one LoginView, created at construction, and shows it as a popup over a darkened background
 * whenever the state changes. The view is built only when the application context exists, so each
 * method that uses it first checks that the lateinit field is initialized and does nothing
 * otherwise. Before showing the view, the stored login preferences decide whether the KML option
 * is offered.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance

class LoginDialoguePresenter: LoginCallback2 {

    /**
     * Left uninitialized when no application context was available in init.
     */
    private lateinit var loginDialogue: LoginView

    override fun onAction() {

    }

    override fun onStateChanged(type: ContentScope) {
        if (!::loginDialogue.isInitialized) return
        // Cached preferences first, then the stored JSON, else a default instance
        val loginPreferences = UserPreferences.initializeAdditionalPreferences<LoginPreferences>()

        // A null method list leaves canShowKML unchanged; a non-null list sets it to whether the
        // list holds KML's label.
        loginPreferences.authenticationMethods?.let { methods ->
            loginDialogue.canShowKML = methods.contains(LoginMethod.KML.label)
        }

        PopupManager.addPopupWithDarkwash(loginDialogue, 0f)
    }

    override fun close() {
        if (::loginDialogue.isInitialized) loginDialogue.animateIntoView()
    }

    override fun onStart() {}

    override fun onStop() {}

    init {
        // App.applicationContext can be null here. In that case a trace is reported instead of building
        // the view.
        val context = App.applicationContext
        if (context == null) {
            ErrorReporter.trace("app context not available for login")
        } else {
            loginDialogue = LoginView(context)
        }
    }

    class LoginPreferencesTypeToken : TypeToken<LoginPreferences>()
}
