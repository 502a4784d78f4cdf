package com.calbeza.mainmodule

import android.content.Context
import android.os.Build
import com.calbeza.betslipmodule.BetSlipModule
import com.calbeza.cardstack.CardStack
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.EditBetsHost
import com.calbeza.gen6.data.LayoutStyle
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.CrashReporter
import com.calbeza.gen6.util.DateFormats
import com.calbeza.gen6.util.ErrorBatcher
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.geocomplymodule.GeoComplyModule
import com.calbeza.mainmodule.tabs.mybets.MyBetsCard
import com.calbeza.sportsbook.locale.mainmodule.GeoComplyHolder
import com.calbeza.tabbarmodule.TabBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Calendar

/** Hosts the tab cards, the tab bar and the persistent sub-modules. */
class MainModule(context: Context) : LayoutContainer(context) {
    // Tab contents.
    private lateinit var currentCard: CardStack

    // The current card, or null before one has been shown.
    private val activeCard: CardStack?
        get() = if (::currentCard.isInitialized) currentCard else null

    // Persistent sub-modules.
    private val betSlip by lazy { BetSlipModule(context) }
    private val sportsMenu by lazy { SportsMenuCard(context) }
    private val geoComplyModule by lazy { GeoComplyModule(context) }
    private val myBets by lazy { MyBetsCard(context) }
    private val overviewCard by lazy { OverviewCard(context) }

    // Tab bar settings.
    private val tabBar by lazy { TabBar(context) }

    // Set while the tab modules replay their data.
    private var replaying = false

    // Scale applied while the module is pressed and released.
    private val pressedScale: () -> Float = { 0.95f }
    private val releasedScale: () -> Float = { 1.0f }
    private val applyScale: (Float) -> Unit = { scale ->
        scaleX = scale
        scaleY = scale
    }

    // Drop every topic subscription without a grace period.
    private val unsubscribeEverything: () -> Unit = {
        DataRegistry.dispatcher.unsubscribeAll(arrayOf(), SubscribeFlags.NO_GRACE_PERIOD)
    }

    /**
     * Unlike unsubscribeEverything, this keeps the one topic in the exception list and passes no
     * NO_GRACE_PERIOD flag.
     */
    private val unsubscribeAllButMemento: () -> Unit = {
        DataRegistry.dispatcher.unsubscribeAll(arrayOf("#MEMENTOP#"))
    }

    private val unsubscribeAllTopics: () -> Unit = {
        DataRegistry.dispatcher.unsubscribeAll()
    }

    /** Loads global setting values from persistent storage or defaults. */
    fun initialise() {
        // Runs on the IO dispatcher, so initialise returns before the error sink and preferences
        // are set.
        CoroutineScope(Dispatchers.IO).launch {
            // Initialise the ErrorReporter, then send what the last run stored (crash) or left (ANR, API 30+)
            ErrorReporter.sink = ErrorBatcher()
            CrashReporter.reportCrash()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) CrashReporter.reportAnr(context)

            val prefs = UserPreferences
            prefs.putStringPref(
                StringPreferenceKey.SETTINGS_VERSION,
                "8.0.2.331-us",
            )

            // Written only when absent, so the first creation timestamp survives later launches,
            // while the version above is overwritten on every call.
            if (prefs.getStringPref(StringPreferenceKey.SETTINGS_CREATED) == null) {
                prefs.putStringPref(
                    StringPreferenceKey.SETTINGS_CREATED,
                    DateFormats.formatWithPattern(
                        Calendar.getInstance().time,
                        DateFormats.DateFormatPattern.YearMonthDayHoursMinsSeconds,
                    )
                )
            }
        }
    }

    /** Adds the offscreen layer and returns the action that reloads the home tab. */
    private fun layoutContent(homeTab: CardStack): () -> Unit {
        // Initialise tab contents.
        val offscreen = BitmapView(context)
        appendChild(offscreen)
        var homeLayout: ValidatedLayout? = null
        var selectedTab: BitmapView? = null
        var unselectedTab: BitmapView? = null
        var overlay: BitmapView? = null

        // Labelled so the early return leaves only this action, not layoutContent.
        return reload@{
            InfoReporter.log(LogGroup.MODULE_LOAD_ENTRY, "Home tab re-loaded")
            DataRegistry.dispatcher.subscribe(
                "OVInPlay_${DataRegistry.userSettings.languageId}_${DataRegistry.userSettings.zoneId}"
            ) { }
            // Once tab bar data arrives, the offscreen layer and any home tab layers are detached.
            DataRegistry.dispatcher.subscribe("#TB#", endpoint = "/apptabbarapi/getdata?a=1&") {
                selectedTab?.detach()
                homeLayout?.detach()
                offscreen.detach()
                unselectedTab?.detach()
            }
            if (homeTab != activeCard) {
                currentCard = homeTab
                currentCard.y = 0.0f
            }
            // A reload while a replay is still running returns here, after the subscriptions and
            // the home card switch above have already been redone.
            if (replaying) {
                InfoReporter.log(LogGroup.MODULE_LOAD_ENTRY, "Replay already in progress")
                return@reload
            }
            replaying = true
            tabBar.requestTabData()
            geoComplyModule.replay { }
            myBets.loadNavigationStack { }
            sportsMenu.loadNavigationStack { }
            DataRegistry.dataSource?.whenReady { overlay?.detach() }
            // The guard clears after a fixed 2 seconds rather than when the replay callbacks
            // finish, so a later reload can start a new replay while earlier ones are still
            // running.
            after(2.0f) {
                overlay?.detach()
                replaying = false
            }
        }
    }

    /** Returns the callback that switches to the wanted card unless it is already showing. */
    private fun switchToCard(navigation: NavigationContent): (CardStack) -> Unit = { want ->
        if (activeCard != want) {
            dismissCard(navigation)
            want.visible = true
            currentCard = want
        }
    }

    /** Returns the callback that makes the wanted card current, revealing it unless [keepCurrent] is set. */
    private fun showCard(keepCurrent: Boolean, navigation: NavigationContent): (CardStack) -> Unit = { want ->
        if (!keepCurrent && activeCard != want) {
            dismissCard(navigation)
            want.visible = true
        }
        currentCard = want
    }

    private fun dismissCard(navigation: NavigationContent) {
    }

    /** Returns the action that closes [previous] and hands over to [next]. */
    private fun closeCardAction(previous: CardStack?, host: EditBetsHost, next: CardStack): () -> Unit = {
        if (previous != null) {
            previous.webView.suspended = true
            previous.detach()
            previous.postLayout = null
            // When the host has no edit-bets module the close is skipped, but GeoComplyHolder is
            // still told about next.
            val editBetsModule = host.editBetsModule
            editBetsModule?.setStyle(LayoutStyle.Card)
        }
        GeoComplyHolder.onTabSelected(next)
    }
}
