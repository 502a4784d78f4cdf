/*
 * Home tab-bar item whose label shows either the upper-cased tab text or, for a logged-in user
 * with balance display enabled, the formatted account balance. User, balance and status callbacks
 * only flag the label as stale, and onCreateChildren then reformats it once. createChildren
 * registers those listeners and detach removes the same three, so the two calls must stay paired.
 * Touch handling separates a tap from a 500 ms hold. A tap refreshes the balance at most once per
 * 7 seconds. A hold shows the login header, shows the login header controller, or navigates to a
 * members redirect page.
 */
package com.calbeza.tabbarmodule

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import com.calbeza.applicationpreferences.BalancePreferences
import com.calbeza.applicationpreferences.MOSUserPreferences
import com.calbeza.applicationpreferences.StatusListener
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.OddsFormat
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.util.BalanceData
import com.calbeza.gen6.util.BalanceDelegate
import com.calbeza.gen6.util.CounterKey
import com.calbeza.gen6.util.CounterLogger
import com.calbeza.gen6.util.CurrencyFormat
import com.calbeza.gen6.util.Haptics
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.loginlib.LoginHeaderController
import com.calbeza.loginlib.LoginHeaderPresenter
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.reflect.full.createInstance

class HomeTab(context: Context) : TabBarItem<TabBar>(context), BalanceDelegate, UserChangeListener, StatusListener {

    override val label: TabLabel = TabLabel(context)
    override var tapHandler: ((TapEvent) -> Unit)? = null
    /**
     * Starts true so the first onCreateChildren formats the label even if no callback has fired
     * yet.
     */
    private var labelUpdatePending: Boolean = true
    override var tabType: NavigationContent? = NavigationContent.HOME
    override var mlKey: String = "home"
    /**
     * Created on each ACTION_DOWN and set back to null once the hold fires or a tap has notified
     * the tab bar, so its presence shows that a press began on this tab.
     */
    private var longPressHandler: Handler? = null
    /**
     * Set when the hold fires and cleared on release or cancel, so the release that ends a hold
     * skips the tap action.
     */
    private var longPressActive: Boolean = false
    /**
     * Written by the Timer thread in ResetTimerTask and read on the touch thread. While it is
     * non-null, a balance refresh ran less than 7 s ago.
     */
    @Volatile
    private var resetTask: TimerTask? = null

    init {
        tapHandler = { event ->
            if (!longPressActive) {
                // Throttles refreshes: a second tap within 7 s skips the refresh, and the 7000 ms
                // timer then clears resetTask.
                if (resetTask == null) {
                    val balanceData = DataRegistry.user.balanceData
                    balanceData?.refresh()

                    val task = ResetTimerTask(this)
                    val timer = Timer()
                    // Each tap that refreshes gets its own Timer, and cancelling it after the
                    // reset lets the timer's thread end.
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            task.run()
                            timer.cancel()
                        }
                    }, 7000)
                    resetTask = task
                }

                // Notifies the tab bar only for a press that started here, and clearing the
                // handler stops a repeat notification until the next ACTION_DOWN.
                if (longPressHandler != null) {
                    val tabBarRef = delegate
                    val tabBar = tabBarRef?.get()
                    tabBar?.onHomeTabChanged(this)
                    longPressHandler = null
                }
            }
        }
    }

    /**
     * Only marks the label stale. The text is rebuilt in onCreateChildren while the flag is set.
     */
    private fun refreshLabel() {
        labelUpdatePending = true
        this.markNeedsCreate()
    }

    /**
     * Each of these five callbacks only calls refreshLabel, so several changes before the next
     * onCreateChildren produce one reformat.
     */
    override fun onNameChanged(user: User, name: String) {
        refreshLabel()
    }

    override fun onBalanceChanged(balanceData: BalanceData) {
        refreshLabel()
    }

    override fun onStatusChanged(available: Boolean) {
        refreshLabel()
    }

    override fun onPreferenceChanged(user: User, oddsFormat: OddsFormat) {
        refreshLabel()
    }

    override fun onActiveChanged(user: User, active: Boolean) {
        refreshLabel()
    }

    /**
     * Undoes the three registrations from createChildren before the base detach runs.
     */
    override fun detach() {
        DataRegistry.user.balanceData?.removeDelegate(this)
        DataRegistry.user.removeDelegate(this)
        BalancePreferences.removeDelegate(this)
        super.detach()
    }

    override fun onCreateChildren() {
        super.onCreateChildren()
        // The flag is cleared before formatting, so a callback that arrives during formatting sets
        // it again for the next pass.
        if (labelUpdatePending) {
            labelUpdatePending = false
            label.onChangedWithTransform(mlKey, ModuleName.TabBarModule, LabelTextFormatter)
        }
    }

    override fun createChildren() {
        super.createChildren()

        // Minimum label width follows the usable app width, e.g. percentWidth 0.2 and width 1000
        // give 200.
        App.addObserver(this) {
            val tabLabel = label
            val appWidth = it.usableWidth

            val w = percentWidth
            val width = kotlin.math.floor(w * appWidth).toFloat()

            tabLabel.minWidth = width
        }

        // Registered after the width observer, and removed again in detach.
        DataRegistry.user.balanceData?.addDelegate(this)
        DataRegistry.user.addDelegate(this)
        BalancePreferences.addDelegate(this)
        clipsToBounds = false
    }

    /**
     * Chosen each time it is read, so a dark-mode switch takes effect on the next lookup.
     */
    override val imageName: String
        get() {
            return if (App.isDarkMode) {
                "tabbarmodule/home_dark.png"
            } else {
                "tabbarmodule/home.png"
            }
        }

    private object LabelTextFormatter : (String) -> String {
        override fun invoke(text: String): String {
            // Cached preferences first, then the stored JSON, else defaults.
            val key = BalancePreferences::class.qualifiedName
            val loaded: JsonSerializable
            // A null key falls back to defaults without caching them.
            if (key == null) {
                loaded = BalancePreferences::class.createInstance()
            } else {
                val cached = UserPreferences.additionalPreferencesMap[key]
                if (cached != null) {
                    // Assumes the entry stored under this key is BalancePreferences, and any other
                    // type throws ClassCastException.
                    loaded = cached as BalancePreferences
                } else {
                    val json = UserPreferences.userPrefs?.getString(key, null)
                    loaded = if (json != null) {
                        try {
                            Gson().fromJson<JsonSerializable>(json, object : TypeToken<BalancePreferences>() {}.type)
                        } catch (e: Exception) {
                            // Unparsable JSON yields defaults, which are cached below, so the bad
                            // JSON is not parsed again while the map holds them.
                            BalancePreferences::class.createInstance()
                        }
                    } else {
                        BalancePreferences::class.createInstance()
                    }
                    UserPreferences.additionalPreferencesMap[key] = loaded
                }
            }
            val balancePrefs = loaded as BalancePreferences

            // The balance replaces the text only when the user is logged in, the balance is
            // non-null and balance display is enabled for the current user.
            if (DataRegistry.user.isLoggedIn) {
                val account = DataRegistry.user.balanceData
                if (account?.balance != null && balancePrefs.isEnabledForCurrentUser) {
                    val balance = DataRegistry.user.balanceData?.balance ?: ""
                    return CurrencyFormat.format(CurrencyFormat.formatCurrency(balance))
                }
            }

            // Otherwise the text is upper-cased with the device locale, e.g. "Home" becomes
            // "HOME".
            return text.uppercase(Locale.getDefault())
        }
    }

    /**
     * Runs on the Timer thread, and clearing resetTask lets the next tap refresh the balance
     * again.
     */
    private class ResetTimerTask(private val tab: HomeTab) : TimerTask() {
        override fun run() {
            tab.resetTask = null
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Runs on the main looper 500 ms after ACTION_DOWN unless a release or cancel
                // removes it first.
                val longPressAction: () -> Unit = action@{
                    longPressActive = true
                    Haptics.longPress(this)

                    val isLoggedIn = DataRegistry.user.isLoggedIn

                    if (!isLoggedIn) {
                        // Logged-out users get the login header, and the early return also skips
                        // the counter below.
                        post {
                            val header = LoginHeaderPresenter.getInstance()
                            header.showHeader()
                        }
                        return@action
                    }

                    // Cached preferences first, then the stored JSON, else defaults.
                    val key = MOSUserPreferences::class.qualifiedName
                    val loaded: JsonSerializable
                    if (key == null) {
                        loaded = MOSUserPreferences::class.createInstance()
                    } else {
                        val cached = UserPreferences.additionalPreferencesMap[key]
                        if (cached != null) {
                            // Same cache, JSON and default chain as the label formatter, keyed by
                            // MOSUserPreferences.
                            loaded = cached as MOSUserPreferences
                        } else {
                            val json = UserPreferences.userPrefs?.getString(key, null)
                            loaded = if (json != null) {
                                try {
                                    Gson().fromJson<JsonSerializable>(json, object : TypeToken<MOSUserPreferences>() {}.type)
                                } catch (e: Exception) {
                                    MOSUserPreferences::class.createInstance()
                                }
                            } else {
                                MOSUserPreferences::class.createInstance()
                            }
                            UserPreferences.additionalPreferencesMap[key] = loaded
                        }
                    }
                    val preferences = loaded as MOSUserPreferences

                    if (preferences.isQuickDepositAvailable) {
                        post {
                            val controller = LoginHeaderController.instance
                            controller.show()
                        }
                    } else {
                        val navigator = Navigator.instance

                        val host = DataRegistry.config.domain.toHostWithScheme()

                        val platformId = DataRegistry.user.platformId

                        // Replaces every case-sensitive "www" in the host with "members", then
                        // appends the redirect path.
                        val member = host.replace("www", "members", false)
                        val path = "/redirectionapi/router?pageid=7&prdid=1&platformid=$platformId"

                        navigator.navigateTo(member + path)
                    }

                    longPressHandler = null
                    // Counts only holds made by logged-in users.
                    CounterLogger.increment(CounterKey.QuickDepositHold)
                }
                longPressHandler = Handler(Looper.getMainLooper())
                longPressHandler?.postDelayed({ longPressAction() }, 500)
            }

            MotionEvent.ACTION_UP -> {
                // Cancels a pending hold. If the hold already fired, longPressActive is still true
                // while the tap handler runs and is cleared only afterwards.
                longPressHandler?.removeCallbacksAndMessages(null)

                tapHandler?.invoke(TapEvent(Point2(event.rawX, event.rawY), event))

                longPressActive = false
            }

            MotionEvent.ACTION_CANCEL -> {
                longPressHandler?.removeCallbacksAndMessages(null)
                longPressActive = false
            }
        }
        // performClick runs only on release. Every event, including null, is reported as consumed.
        if (event?.actionMasked == MotionEvent.ACTION_UP) super.performClick()
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

}
