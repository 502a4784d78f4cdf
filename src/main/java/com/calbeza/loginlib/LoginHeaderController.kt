/*
 * Shows a login header briefly inside the registered main layout so a standalone quick deposit can
 * run, then hides and removes it. The class is a single shared instance, and registerMainModule
 * has to be called before show, or the header is created and animated but never inserted. show
 * runs the callback at once if the user is logged out or the stored preferences turn quick deposit
 * off. Otherwise the callback runs only after the header has slid in, finished the quick deposit,
 * slid out and been detached.
 */
package com.calbeza.loginlib

import com.calbeza.gen6.ui.defaultEase
import com.calbeza.gen6.ui.tween
import com.calbeza.applicationpreferences.MOSUserPreferences
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.headermodule.LoginHeaderView
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class LoginHeaderController private constructor() {

    companion object {
        @JvmStatic
        val instance = LoginHeaderController()
    }

    /**
     * Layout the header is inserted into; it stays null until registerMainModule sets it.
     */
    private var mainModule: ValidatedLayout? = null

    fun registerMainModule(mainModule: ValidatedLayout) {
        this.mainModule = mainModule
    }

    //This when we temp show the header for quick deposit
    fun show(callback: (() -> Unit)? = null) {
        if(!DataRegistry.user.isLoggedIn) {
            callback?.invoke()
            return
        }

        // Cached preferences first, then the stored JSON, else a fresh default instance
        val key = MOSUserPreferences::class.simpleName
        val prefs = UserPreferences.initializeAdditionalPreferences<MOSUserPreferences>()

        if(!prefs.isQuickDepositAvailable) {
            callback?.invoke()
            return
        }

        // With no application context, show returns without ever running the callback.
        val context = App.applicationContext ?: return
        LoginHeaderView(context).let {

            // The header goes in at child index 1, and includeInLayout is false so the layout does
            // not place it, leaving its position to the y tweens below.
            mainModule?.insertChild(it, 1)
            it.includeInLayout = false
            it.standaloneMode = true
            it.percentWidth = 1f

            // The observer keeps the header width and this top inset current, and the slide-in
            // target lambda reads safeArea when the tween evaluates it.
            var safeArea = 0f
            App.addObserver(it) { app ->
                it.width = app.screenWidth
                safeArea = app.topInset
            }
            // The header starts offsetX above the origin and moves down to offsetX - safeArea -
            // 50; for example offsetX 100 and inset 24 take y from -100 to 26.
            it.y = -PopupManager.offsetX
            tween(
                { _it -> it.y = _it },
                { -PopupManager.offsetX },
                { PopupManager.offsetX - safeArea - 50 },
                0.1f
            ).onComplete {
                // When the quick deposit finishes, the header tweens from its current y to twice
                // its height above zero, which puts it fully off screen.
                it.startStandaloneQuickDeposit {
                    tween(
                        { _it -> it.y = _it },
                        { it.y },
                        { -it.height * 2 },
                        0.1f,
                        defaultEase,
                        0.2f
                    ).onComplete {
                        // The observer is removed here, so it stops updating a header that has
                        // been detached.
                        it.detach()
                        App.removeObserver(it)
                        callback?.invoke()
                    }
                }
            }
        }
    }
}
