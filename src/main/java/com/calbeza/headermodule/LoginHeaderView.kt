/*
 * A full-width header that shows either a logged-out header or a quick-deposit header, depending
 * on whether the user is logged in. createChildren registers this view with the login singleton
 * and the user data, ties its height to the app's top inset, and appends the starting child. Login
 * and user-activity callbacks then replace that child. After login finishes, the swap happens
 * after a delay, followed by a tween of the popup root. MOSUserPreferences are loaded once at
 * construction and asked to fetch user data whenever the quick-deposit view is attached.
 */
package com.calbeza.headermodule

import android.content.Context
import android.content.SharedPreferences
import app.theme.ThemeColors
import com.calbeza.applicationpreferences.MOSUserPreferences
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.Haptics
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.loginmodule.ContentScope
import com.calbeza.loginmodule.LoginSingleton
import com.calbeza.loginmodule.LoginTypeListener
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import kotlin.reflect.full.createInstance
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween

class LoginHeaderView(context: Context) : LayoutContainer(context), HeaderDelegate, LoginTypeListener, UserChangeListener {

    private val loggedOutView = HeaderView2(context)
    private val quickDepositView = HeaderView(context)
    private val userPreferences: MOSUserPreferences

    // Restores the persisted preferences, falling back to a fresh instance
    init {
        // With no key, a fresh instance is used and never cached. With a key, the instance in
        // UserPreferences.additionalPreferencesMap is shared with anything else that loads the same key.
        val key = MOSUserPreferences::class.qualifiedName
        val loaded: JsonSerializable
        if (key == null) {
            loaded = MOSUserPreferences::class.createInstance()
        } else {
            val cached = UserPreferences.additionalPreferencesMap[key]
            if (cached != null) {
                loaded = cached as MOSUserPreferences
            } else {
                val sharedPreferences: SharedPreferences? = UserPreferences.userPrefs
                val json = sharedPreferences?.getString(key, null)
                loaded = if (json != null) {
                    try {
                        // Any exception during parsing, not only malformed JSON, falls back to a
                        // default instance.
                        Gson().fromJson<JsonSerializable>(json, MOSUserPreferencesType().type)
                    } catch (e: Exception) {
                        MOSUserPreferences::class.createInstance()
                    }
                } else {
                    MOSUserPreferences::class.createInstance()
                }
                // Even a fresh default is cached, so later loads of this key skip
                // SharedPreferences; nothing here writes it back to storage.
                UserPreferences.additionalPreferencesMap[key] = loaded
            }
        }
        userPreferences = loaded as MOSUserPreferences
    }

    fun resetLoginMode() {
        LoginSingleton.getInstance().startLogin(ContentScope.DEFAULT)
    }

    override fun onLoginAction() {
        LoginSingleton.getInstance().startLogin(ContentScope.DEFAULT)
    }

    override fun createChildren() {
        LoginSingleton.getInstance().addDelegate(this)
        DataRegistry.user.addDelegate(this)
        includeInLayout = false
        percentWidth = WidthFraction.Full.value
        App.addObserver(this) {
            // For example, a top inset of 24 gives a height of 74; both children get the same
            // height so whichever one is attached fills the header.
            height = it.topInset + 50
            loggedOutView.height = height
            quickDepositView.height = height
        }
        loggedOutView.delegate = this
        loggedOutView.percentWidth = WidthFraction.Full.value
        quickDepositView.percentWidth = WidthFraction.Full.value
        appendChild(if (DataRegistry.user.isLoggedIn) quickDepositView else loggedOutView)
    }

    override fun onActiveChanged(user: User, active: Boolean) {
        // Once the singleton reports login completed, user-activity changes are ignored here and
        // onLoginFinished handles the swap.
        if (LoginSingleton.getInstance().isLoginCompleted) {
            return
        }
        clearChildren()
        if (active) {
            appendChild(quickDepositView)
            userPreferences.fetchUserData()
        } else {
            appendChild(loggedOutView)
        }
    }

    /**
     * Any real change, to true or to false, recolours both views silver and resets their headers;
     * assigning the current value does nothing.
     */
    var standaloneMode = false
        set(value) {
            if (field == value) return
            field = value
            loggedOutView.background.currentColor = ThemeColors.silver
            quickDepositView.background.currentColor = ThemeColors.silver
            loggedOutView.switchToLoggedIn()
            quickDepositView.applyDefaultHeader()
        }

    /**
     * This sets the quick-deposit view's own standalone flag, which is separate from this class's
     * standaloneMode.
     */
    fun startStandaloneQuickDeposit(onComplete: () -> Unit) {
        quickDepositView.standaloneMode = true
        quickDepositView.openQuickDeposit()
        quickDepositView.quickDepositFinished = onComplete
    }

    override fun onLoginStarted() {
        loggedOutView.switchToLoggedIn()
    }

    override fun onLoginFinished() {
        // In standalone mode, the logged-out view keeps the look set by onLoginStarted.
        if (!standaloneMode) {
            loggedOutView.switchToLoggedOut()
        }
        // The switch call above runs on the still-attached view before the children are replaced,
        // 0.3 later.
        after(0.3f) {
            clearChildren()
            if (DataRegistry.user.isLoggedIn) {
                if (LoginSingleton.getInstance().hasJustLoggedIn) {
                    Haptics.success(this@LoginHeaderView)
                }
                appendChild(quickDepositView)
                userPreferences.fetchUserData()
            } else {
                appendChild(loggedOutView)
            }
            // Drives PopupManager.setRootY over 0.2, using values read from this header's height
            // and PopupManager.offsetX.
            tween({ PopupManager.setRootY(it) }, { height }, { PopupManager.offsetX }, 0.2f)
        }
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // Both views are marked dirty, including the detached one, so whichever is appended next
        // lays out with the current size.
        loggedOutView.markLayoutDirty()
        quickDepositView.markLayoutDirty()
    }

    fun detachQuickDepositView() {
        if (quickDepositView.parent != null) {
            quickDepositView.onSecondaryAction()
        }
    }
}
