/*
 * Acts as the root container of the main sportsbook UI: it holds the five tab card stacks, the bet
 * slip, the tab bar, the regulatory header and a background layer, and keeps them sized and
 * stacked. createChildren registers listeners, puts the bet slip into DataRegistry.dataSource and
 * shows the home tab; onConfigParsed later sets up cookies, currency, data feeds and a
 * session-expiry timer, and on its first run builds the popup root, tab bar and header. Tab
 * changes go through selectOption or openTab into setContent, with tabHistory serving as the back
 * stack for onBackPressed. openTab waits in pendingAction until the sports config is parsed, and
 * hideLoadingIndicator runs it if it is still waiting. reloadIfConnected hides a reload behind
 * snapshots of the current views and returns the user to the home tab.
 */
package com.calbeza.mainmodule

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.Html
import android.view.inputmethod.InputMethodManager
import android.webkit.WebStorage
import com.calbeza.cardstack.CardStackListener
import cards.CardStackManager
import com.calbeza.activitylimitmodule.ActivityLimitController
import com.calbeza.betslipmodule.BetSlipModule
import com.calbeza.cardstack.WebCard
import com.calbeza.cardstack.CardStack
import com.calbeza.cardstack.GamesCard
import com.calbeza.editbetsmodule.EditBetsModule
import com.calbeza.gen6.data.SportsConfigDelegate
import com.calbeza.gen6.config.ChangeListener
import com.calbeza.gen6.config.ConfigWatcher
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.SportsConfig
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.OddsFormat
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.navigation.NavigationListener
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.CurrencyFormat
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.gen6.util.LanguageResources
import com.calbeza.geolocationmodule.GeolocationManager
import com.calbeza.geolocationmodule.LocationCallbacks
import com.calbeza.headermodule.HeaderContainer
import com.calbeza.loginlib.LoginManager
import com.calbeza.loginmodule.LoginTypeListener
import com.calbeza.loginmodule.LoginSingleton
import com.calbeza.mainmodule.tabs.mybets.LoginListener
import com.calbeza.mainmodule.tabs.Resizable
import com.calbeza.mainmodule.tabs.mybets.MyBetsCard
import com.calbeza.pushmessagemodule.PushMessageModule
import com.calbeza.pushnotificationslib.PushManager
import com.calbeza.sportsbook.App
import com.calbeza.sportsbook.locale.mainmodule.GeoComplyHolder
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.sportsbook.IntentHandler
import com.calbeza.startupmodule.LocationSetupView
import com.calbeza.startupmodule.StartupScreenView
import com.calbeza.startupmodule.StartupDelegate
import com.calbeza.startupmodule.StartupListener
import com.calbeza.startupmodule.UpdateRequiredView
import com.calbeza.tabbarmodule.TabBarDelegate
import com.calbeza.tabbarmodule.TabBar
import com.calbeza.videobetmodule.VideoBetManager
import com.calbeza.videobetmodule.VideoBetDelegate
import app.theme.ThemeColors
import backpress.ViewStateListener
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainScreen(
        context: Context
) : LayoutContainer ( context ),
    PageRefreshListener, ConnectivityDelegate, NavigationListener, HomeNavigationDelegate, SportsNavigator,
    UserChangeListener, LocationCallbacks, TabBarDelegate, ViewStateListener, IntentHandler, LoginListener,
    LoginTypeListener, Resizable, ChangeListener, StartupListener, StartupDelegate, SportsConfigDelegate, VideoBetDelegate {

    /**
     * Set while a video bet is open and cleared when it closes; isPaused exposes it.
     */
    private var paused              = false
    /**
     * Set just before the location settings screen is launched; onRouteComplete clears it and
     * refreshes geolocation a single time.
     */
    private var locationSettingsPending = false

    // startup
    private var showingSplash       = false
    /**
     * When false, onStarted and onStopped do not send the user to the location settings.
     */
    var startupComplete             = false
    /**
     * Set by onPageRefresh once the update-required view is shown; after that setupTabsAndHeader
     * and the startup block in hideLoadingIndicator both do nothing.
     */
    private var stopped             = false
    /**
     * The location splash added by hideLoadingIndicator; onPrimaryClick and onClose detach it and
     * set this to null.
     */
    private var startupView         : LocationSetupView? = null
    /**
     * The session-expiry task that is currently live. The running task checks its own identity
     * against this field, so a task that has been replaced cannot mark the session expired. When
     * this is null, onNetworkAvailable does a full reload instead of only reconnecting the feeds.
     */
    var sessionTimerTask            : TimerTask? = null
    /**
     * Set on the main thread by the expiry task once the deadline has passed.
     */
    private var sessionExpired      = false
    /**
     * Holds the stem for the logged-in user's session topic, and is null when no user is logged
     * in.
     */
    private var activeStemView      : Stem? = null
    /**
     * Makes the first-parse setup in onConfigParsed run only once, however many configs arrive.
     */
    private var initialised         = false

    /**
     * Cleared by onNetworkLost and set again by onNetworkAvailable; while it is false,
     * reloadIfConnected logs the attempt and returns.
     */
    private var connected           = true

    // background and content
    private var currentContent      : CardStack? = null
    /**
     * Starts out as a plain layout. The first config parse replaces it with a
     * TouchHandlingContainer that also becomes the popup root, and setupTabsAndHeader attaches
     * whatever value this field holds at that time.
     */
    private var backgroundView      : ValidatedLayout = ValidatedLayout( context )

    /**
     * The height passed to onResize. Content is placed at this y, and its height is reduced by the
     * same amount.
     */
    private var topOffset           = 0f
    /**
     * Becomes true after the first pass through hideLoadingIndicator, which stops its startup
     * block from running again.
     */
    var delayZoomIn                 = false
    /**
     * The deferred tab switch built by openTab. It sets itself to null after it runs, and a later
     * openTab call replaces it.
     */
    private var pendingAction       : (() -> Unit)? = null

    // tabs
    private val homeTab             : HomeCard by lazy { HomeCard( context )}
    private val sportsTab           : SportsMenuCard by lazy { SportsMenuCard( context )}
    private val inPlayTab           : OverviewCard by lazy { OverviewCard( context )}
    private val myBetsTab           : MyBetsCard by lazy { MyBetsCard( context )}
    private val betSlip             : BetSlipModule by lazy { BetSlipModule( context )}
    private val searchTab           : SiteSearchCard by lazy { SiteSearchCard( context, this@MainScreen )}
    /**
     * The back stack of tabs. addTabToHistory skips an entry equal to the last one, and
     * onBackPressed removes entries from the end.
     */
    private var tabHistory          = ArrayList< NavigationContent >()
    private val tabModule           : TabBar by lazy { TabBar( context )}
    private val regulatoryHeader    : HeaderContainer by lazy { HeaderContainer( context )}
    /**
     * checkForUpdate is called on it only once, during the first config parse.
     */
    private val versionChecker      : AppVersionChecker by lazy { AppVersionChecker( this@MainScreen )}
    // Sets the error sink and the settings version for the whole app.
    private val mainModule          : MainModule by lazy { MainModule( context )}

    /**
     * Captured once in setupTabsAndHeader and later used to size the bet slip in the layout
     * observer.
     */
    private var tabBarHeight        = 0f
    /**
     * Held weakly so the listener is not kept alive by this screen. onStartupComplete may reach it
     * from hideLoadingIndicator, onPreciseServicesDisabled or onPageRefresh.
     */
    var delegate                    : WeakReference< MainLifecycleListener >? = null

    /**
     * If this is non-empty when a config arrives for a logged-out user, setAffiliateCookie sends
     * it to the affiliate helper page.
     */
    private var affiliateCode       = ""

    /**
     * The order matters: ConfigWatcher is installed before any later step reads
     * DataRegistry.configHolder, and legacy data is cleared before cookies are synced and the tabs
     * start loading.
     */
    override fun createChildren(){
        CardStackManager.addListener( this )
        AppDelegate.addDelegate( this )

        // build shared state
        DataRegistry.configHolder = ConfigWatcher()

        // on first launch, clear any legacy settings data
        if( UserPreferences.shouldClearSettings() ){
            // shared preferences
            context.getSharedPreferences( "com.calbeza.gen6.util.UserPreferences", Context.MODE_PRIVATE )
                .edit().clear().apply()

            // shared cookies
            context.getSharedPreferences( "cookieStore", Context.MODE_PRIVATE )
                .edit().clear().apply()

            // WebView storage
            clearWebStorage()
        }

        // Keeps this screen's width, x and height in step with the screen width, left inset and
        // height that App reports.
        App.addObserver( this ){
            this@MainScreen.width = it.screenWidth
            this@MainScreen.x = it.leftInset
            this@MainScreen.height = it.heightDp
        }

        // Cookies are synced before mainModule initialises and before any tab page is requested.
        CookieRepository.getInstance().syncCookies()
        mainModule.initialise()
        // The in-app proxy (localhost:4365) must be listening before the tab cards load their pages.
        startServer()
        setupMainTabs()
        // Turning clipping off lets children draw outside this container's bounds.
        clipsToBounds = false
    }

    /**
     * Starts the launch monitor, push and push messages. This screen becomes a geolocation
     * delegate and asks for a refresh only if location is enabled on the device.
     */
    fun initPushAndLocation(){
        CoroutineScope( Dispatchers.IO ).launch { }
        LaunchMonitor.start()
        PushManager.initialize( context )
        PushMessageModule.init( context )

        if( GeolocationManager.isLocationEnabled( context )){
            GeolocationManager.addDelegate( this )
            GeolocationManager.refresh( context )
        }
    }

    /**
     * Called from the first-parse block of onConfigParsed. An early return here therefore means
     * later parses do not add the tab bar or header either.
     */
    private fun setupTabsAndHeader(){

        if( showingSplash || stopped )
            return

        LoginManager.getInstance().setDelegate( this )
        // setup tab bar
        tabModule.postLayout = {
            ValidatedLayout.alignOps.alignYToBottom( this, tabModule, 0f )
        }

        tabModule.includeInLayout = false
        tabModule.addDelegate( this )

        this.appendChild( tabModule )

        // set betslip height
        tabBarHeight = tabModule.height
        // Without a BetSlipModule module, the background and regulatory header are never added.
        val betSlipModule = DataRegistry.dataSource as? BetSlipModule ?: return
        // Example: with a screen height of 800, a bet slip y of 0 and a tab bar height of 56, the
        // bet slip gets a height of 744.
        betSlipModule.height = App.heightDp - betSlipModule.y - tabBarHeight

        // background
        this.appendChild( backgroundView )
        markLayoutDirty()

        // setup regulatory header
        regulatoryHeader.addDelegate( this )
        regulatoryHeader.addDelegate( homeTab )
        regulatoryHeader.addDelegate( inPlayTab )
        regulatoryHeader.addDelegate( searchTab )
        regulatoryHeader.addDelegate( myBetsTab )
        regulatoryHeader.addDelegate( sportsTab )
        this.appendChild( regulatoryHeader )

        // fetch cookies
        DataRegistry.dispatcher.subscribe( "#AL#" ) {  }

        // in case start-up is already finished by the time we add the main-screen
        DataRegistry.user.addDelegate( this )
    }

    /**
     * The bet slip must be stored in DataRegistry.dataSource before setContent runs, because
     * setContent returns early when no data source is set and the home tab would then not be
     * attached.
     */
    private fun setupMainTabs(){
        // listen for config updates
        DataRegistry.sportsConfig.addDelegate( this )

        LoginSingleton.getInstance().addDelegate( this )

        Navigator.addListener( this )

        // add betslip to shared model
        DataRegistry.dataSource = betSlip

        betSlip.setMainModule( this )

        // setup edit bets module
        betSlip.editBetsModule = EditBetsModule()

        betSlip.editBetsModule?.removeListener( this )

        this.appendChild( betSlip )

        // Held weakly, so the home tab does not keep this screen alive.
        homeTab.delegate = WeakReference( this )
        NetworkConnectivityMonitor.addDelegate( this )

        // The initial state is the home tab on screen and a history of just HOME.
        setContent( homeTab )
        addTabToHistory( NavigationContent.HOME )

        CardStackManager.addListener( homeTab )
    }

    /**
     * Clears the repository's cookies and all WebView web storage. It runs only on the
     * legacy-settings path in createChildren.
     */
    private fun clearWebStorage(){
        // remove any stored data
        CookieRepository.getInstance().clearCookies()

        WebStorage.getInstance().deleteAllData()
    }

    /**
     * Reloads with no extra action of its own.
     */
    override fun onReload(){
        reloadIfConnected{}
    }

    /**
     * Behaves the same as onReload.
     */
    fun onRefreshRequested(){
        reloadIfConnected{}
    }

    /**
     * Stops when offline or when no parsed config is present. Otherwise it covers the live views
     * with snapshots, runs the caller's action, stops every feed, switches to the home tab and
     * reloads its navigation stack. Once the reload finishes, the snapshots are removed.
     */
    fun reloadIfConnected( action: () -> Unit ){

        if( !connected ){
            InfoReporter.log( LogGroup.MODULE_LOAD_ENTRY, "Prevented reload, not connected to internet")
            return
        }

        val config = DataRegistry.sportsConfig
        if( !config.parsed )
            return

        // Clearing the flag holds openTab calls back in pendingAction, and makes any further
        // reload stop at the check above until the flag is set true again. The flag is cleared
        // even when no content is present below.
        config.parsed = false

        val content = currentContent ?: return

        // cover the current screen with screenshots until the reload completes
        val contentShot = content.snapshot()
        // The snapshot is a static image placed over the live view. Its empty tap handler absorbs
        // touches while the reload runs.
        contentShot.includeInLayout = false
        contentShot.tapHandler = { }
        contentShot.y = topOffset // take clear-view into account
        // setContent puts live content at child index 0, so this snapshot at index 2 is drawn
        // above it.
        insertChild( contentShot, 2 )

        var betSlipShot: ValidatedLayout? = null
        var background: ValidatedLayout? = null
        var regulatory: ValidatedLayout? = null
        var tab: ValidatedLayout? = null

        val betSlipComponent = DataRegistry.dataSource as? ValidatedLayout
        // A bet slip with zero width or height is not captured.
        if( betSlipComponent != null && betSlipComponent.height > 0f && betSlipComponent.width > 0f ) {
            betSlipComponent.snapshot().let {
                insertChild( it, 5 )
                it.includeInLayout = false
                it.tapHandler = { }
                it.y = (DataRegistry.dataSource as ValidatedLayout).y
                betSlipShot = it
            }
        }
        if( tabModule.height > 0f && tabModule.width > 0f ) {
            tabModule.snapshot().let {
                // Placed directly above the live tab bar, so it hides the bar during the reload.
                insertChild( it, indexOfChild( tabModule ) + 1 )
                it.includeInLayout = false
                it.tapHandler = { }
                it.y = tabModule.y
                tab = it
            }
        }
        // The header is covered by a background layer at index 6 and its snapshot at index 7, both
        // at y 0, so the snapshot is drawn over the background.
        if( regulatoryHeader.height > 0f ){
            val screenshotBackground = regulatoryHeader.getRegulatoryScreenshotBackground()
            background = screenshotBackground
            screenshotBackground.y = 0f
            val headerShot = regulatoryHeader.snapshot()
            regulatory = headerShot
            headerShot.includeInLayout = false
            headerShot.tapHandler = { }
            headerShot.y = 0f
            insertChild( screenshotBackground, 6 )
            insertChild( headerShot, 7 )
        }

        LaunchMonitor.reset()

        // perform custom logic required for caller
        action()

        // stop data feeds
        DataRegistry.dispatcher.unsubscribeAll( emptyArray()
                , SubscribeFlags.NO_GRACE_PERIOD)
        DataRegistry.dispatcher.disconnect()
        DataRegistry.requestHandler.disconnect()

        // navigate back to home tab if we're not already there
        if( content != homeTab ) {
            setContent( homeTab )
            homeTab.y = 9999f
        }

        // The completion removes every snapshot that was made; layers that were skipped remain
        // null and are ignored.
        homeTab.loadNavigationStack {
            homeTab.y = topOffset
            removeView( contentShot )
            betSlipShot?.let { removeView( it ) }
            tab?.let { removeView( it ) }
            background?.let { removeView( it ) }
            regulatory?.let { removeView( it ) }
        }
    }

    /**
     * For HOME, the listener is removed and setContent(homeTab) is called; when home is already
     * shown, that call dismisses home's cards. The other tabs have their listener removed and
     * their stack dismissed, and the shown content stays the same.
     */
    override fun onOptionChanged( selectedTab: NavigationContent ){

        when( selectedTab ){
            NavigationContent.HOME -> {
                CardStackManager.removeListener( homeTab )
                setContent( homeTab )
            }
            NavigationContent.SPORTS -> {
                CardStackManager.removeListener( sportsTab )
                sportsTab.dismiss()
            }
            NavigationContent.INPLAY -> {
                CardStackManager.removeListener( inPlayTab )
                inPlayTab.dismiss()
            }
            NavigationContent.MYBETS -> {
                CardStackManager.removeListener( myBetsTab )
                myBetsTab.dismiss()
            }
            NavigationContent.SEARCH -> {
                CardStackManager.removeListener( searchTab )
                searchTab.dismiss()
            }
            else -> {}
        }
    }

    /**
     * A change to email, token, active state or name triggers a full reload. Changes to verified
     * state and level are passed on to the interface defaults.
     */
    override fun onEmailChanged(
        user: User,
        newValue: String
    ) {
        reloadIfConnected{}
    }

    override fun onTokenChanged(
        user: User,
        newValue: String
    ) {
        reloadIfConnected{}
    }

    override fun onActiveChanged(
        user: User,
        value: Boolean
    ) {
        reloadIfConnected{}
    }

    override fun onVerifiedChanged(
        user: User,
        value: Boolean
    ) {
        super<UserChangeListener>.onVerifiedChanged( user, value )
    }

    override fun onLevelChanged(
        user: User,
        newLevel: Int
    ) {
        super<UserChangeListener>.onLevelChanged( user, newLevel )
    }

    override fun onNameChanged(
        user: User,
        newValue: String
    ) {
        reloadIfConnected{}
    }

    override fun onPreferenceChanged(
        user: User,
        newValue: OddsFormat
    ) {
        // Example: an odds format whose value is 2 produces Locator.user.setOddsTypeId(2). The
        // script is run in all five tabs and in the bet slip's web view, if there is one.
        var jsString = "Locator.user.setOddsTypeId(${newValue.value})"
        homeTab.webView.evaluateScript( jsString )
        sportsTab.webView.evaluateScript( jsString )
        inPlayTab.webView.evaluateScript( jsString )
        myBetsTab.webView.evaluateScript( jsString )
        searchTab.webView.evaluateScript( jsString )
        DataRegistry.dataSource?.webView?.evaluateScript( jsString )
    }

    fun refreshBetslipWebView(){
        // Takes the JS function name for BetslipUpdated from the registry and calls it with no
        // arguments.
        DataRegistry.dataSource?.webView?.evaluateScript( "${JsMethodRegistry.findMethodName( NativeCallback.BetslipUpdated )}()" )
    }

    override fun onNetworkLost(){
        connected = false
    }

    /**
     * Runs on the validator's later pass. With no session timer, a full reload is done. Otherwise
     * only the request handler and the dispatcher are cycled, each disconnected and then
     * reconnected in that order.
     */
    override fun onNetworkAvailable(){
        DataRegistry.validator.invokeLater {
            this.connected = true
            if( sessionTimerTask == null ) {
                reloadIfConnected{}
            } else {
                // restart the feeds when no reload is needed
                DataRegistry.requestHandler.disconnect()
                DataRegistry.dispatcher.disconnect()
                DataRegistry.requestHandler.reconnect()
                DataRegistry.dispatcher.reconnect()
            }
        }
    }

    /**
     * The inactivity timer is restarted before the content check, so it restarts even when no
     * content is shown. The branches below are tried in order, and the first one that matches
     * handles pageData.
     */
    override fun onNavigated( pageData: String, flags: Int? ){
        ActivityLimitController.getInstance().restartInactivityTimer()
        val content = currentContent ?: return
        when {

            // card openers
            pageData[ 0 ] == '#' -> {
                // Backslashes are escaped before quotes so that the backslashes added for quotes
                // are not doubled. Example: #a"b becomes #a\"b and is passed as name("#a\"b").
                val escapedPageData = pageData.replace( "\\", "\\\\" ).replace( "\"", "\\\"" )
                content.webView.evaluateScript( JsMethodRegistry.findMethodName( NativeCallback.OpenCard ) + "(\"$escapedPageData\")" )
            }
            // The marker can be anywhere in the string. The second field, split on |, is
            // percent-decoded, checked by URL and handed to an external ACTION_VIEW activity. If
            // there are fewer than two fields, nothing happens.
            pageData.indexOf( "ebw|" ) > -1 -> {
                // build URL
                val parameters = pageData.split( "|" )
                if( parameters.size >= 2 ){
                    try{
                        val url = URL( URLDecoder.decode( parameters[ 1 ], StandardCharsets.UTF_8.name() ))
                        context.startActivity( Intent( Intent.ACTION_VIEW ).apply {
                            data = Uri.parse( url.toString() )
                        })
                    } catch( error: MalformedURLException ){
                        // Only MalformedURLException is caught here.
                        ErrorReporter.trace( "Unable to launch URL within the app", pageData )
                    }
                }
            }

            // open games card for SportsLaunch
            pageData.contains( "/SportsLaunch/" ) -> {
                // The games card is pushed onto the current tab's stack.
                currentContent?.let {
                    GamesCard( context ).let {
                        it.url = pageData
                        content.pushCard( it )
                    }
                }
            }

            // Both conditions have to hold: state=True appears somewhere, and the part before the
            // first ? contains the hopper path. The page is then shown as a popup, after the
            // current cards are cleared.
            pageData.contains( "state=True" ) && pageData.split( "?" )[ 0 ]
                .contains( "members/services/notifications/completehopper" ) -> {
                currentContent?.clearCards()

                RedirectWebPage( context ).let {
                    it.url = pageData
                    PopupManager.addPopup( it )
                }
            }

            else -> {
                // Any other page opens as a web card on the current stack.
                currentContent?.let {
                    WebCard.openInCard( context, it, pageData )
                }
            }
        }
    }

    override fun onLoginRequested(){
        LoginManager.getInstance().showLogin()
    }

    /**
     * Needs at least two entries. Example: [HOME, SPORTS] becomes [HOME], HOME is selected and
     * true is returned. With a single entry, false is returned and the caller handles the back
     * press. selectOption is called with userClicked true so the history is not pushed again.
     */
    override fun onBackPressed(): Boolean {
        // If there are at least 2 tabs in the history stack, remove the current one and navigate to the previous one.
        if( tabHistory.size > 1 ) {
            // hide current content
            when( Navigator.instance.currentContent ){
                NavigationContent.HOME -> homeTab
                NavigationContent.SPORTS -> sportsTab
                NavigationContent.INPLAY -> inPlayTab
                NavigationContent.MYBETS -> myBetsTab
                NavigationContent.SEARCH -> searchTab
                else -> null
            }?.let { existingContent ->
                CardStackManager.removeListener( existingContent )
            }

            // Remove the current item from the stack
            tabHistory.removeAt( tabHistory.size - 1 )

            // Get the previous item from the stack (the last one in the list)
            val previousItem = tabHistory.last()
            Navigator.updateContent( previousItem )
            tabModule.selectedOption = previousItem
            when ( previousItem ) {
                NavigationContent.HOME -> selectOption( NavigationContent.HOME, true )
                NavigationContent.SPORTS -> selectOption( NavigationContent.SPORTS, true )
                NavigationContent.INPLAY -> selectOption( NavigationContent.INPLAY, true )
                NavigationContent.MYBETS -> selectOption( NavigationContent.MYBETS, true )
                NavigationContent.SEARCH -> selectOption( NavigationContent.SEARCH, true )
                else -> return false
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Cancelling does not change anything on this screen.
     */
    override fun onCancelled(){
        // noop
    }

    override fun onStateChanged( state: String ){
        super<LocationCallbacks>.onStateChanged( state )
    }

    override fun onStartupStarted(){
        // Starts the launch monitor when startup begins.
        LaunchMonitor.start()
    }

    override fun onLoginStarted(){
        super<LoginTypeListener>.onLoginStarted()
    }

    override fun onLoginFinished(){
        // The welcome page after a first login waits on a show-welcome flag that User does not
        // hold yet.
        super<LoginTypeListener>.onLoginFinished()
    }

    /**
     * Stops geolocation callbacks to this screen, clears the home tab's cards and reloads.
     */
    override fun onServicesDisabled(){
        GeolocationManager.removeDelegate( this )
        homeTab.clearCards()
        reloadIfConnected{}
    }

    override fun onLaunchReady(){
        // The main screen stays in the app's delegate list (its intents, and the onRouteComplete
        // of the return, which reaches only that list).
    }

    override fun onStartupFinished(){
    }

    /** The location is restricted: the restricted view replaces the main UI. */
    override fun onPreciseServicesDisabled(){
        // Setting showingSplash blocks setupTabsAndHeader and the startup block in
        // hideLoadingIndicator while the restricted view is on screen.
        GeolocationManager.removeDelegate( this )

        showingSplash = true
        this.appendChild( StartupScreenView( context ))
        delegate?.get()?.onStartupComplete()
    }

    /** The location splash confirmed the location: it leaves the main screen. */
    override fun onPrimaryClick(){
        startupView?.detach()
        startupView = null
    }

    /**
     * Closing the splash behaves the same as confirming it.
     */
    override fun onClose(){
        onPrimaryClick()
    }

    override fun onSecondaryClick(){
    }

    /**
     * Refreshes only when this screen launched the location settings itself.
     */
    override fun onRouteComplete(){

        if ( locationSettingsPending ){
            locationSettingsPending = false
            GeolocationManager.refresh( context )
        }
    }

    override fun onResumed(){
        GeolocationManager.refresh( context )
    }

    /**
     * onStarted and onStopped behave the same. The pending flag is set before the settings
     * activity starts so that onRouteComplete can refresh afterwards.
     */
    override fun onStarted(){
        // send the user to the location settings once startup has completed
        if( startupComplete ){
            locationSettingsPending = true
            context.startActivity( Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ))
        }
    }

    override fun onStopped(){
        if( startupComplete ){
            locationSettingsPending = true
            context.startActivity( Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ))
        }
    }

    override fun onTimeout(){
        super<LocationCallbacks>.onTimeout()
    }

    /**
     * Any config change resets the launch monitor.
     */
    override fun onChanged(){
        LaunchMonitor.reset()
    }

    override fun onContentChanged( tab: NavigationContent ){
        super<NavigationListener>.onContentChanged( tab )
    }

    fun onSportsNavigation( pageData: String ){
        openTab( NavigationContent.SPORTS, pageData )
    }

    /**
     * The paused flag follows whether a video bet is open.
     */
    override fun onVideoBetOpened(){
        paused = true
    }

    override fun onVideoBetClosed(){
        paused = false
    }

    fun isPaused(): Boolean {
        return paused
    }

    /**
     * Only the current tab's underlying WebView receives the configuration change; hidden tabs do
     * not.
     */
    fun applyConfiguration( newConfig: Configuration ){
        currentContent?.webView?.webview?.dispatchConfigurationChanged( newConfig )
    }

    fun closeVideoBet(){
        VideoBetManager.close( context )
    }

    override fun openInPlayFromHome( pageData: String ) {
        openTab( NavigationContent.INPLAY, pageData )
    }

    /**
     * When userClicked is false, the switch is driven by code: the outgoing tab's listener is
     * removed and the tab is added to the history. When it is true (this includes the back path),
     * neither step happens. In both cases the chosen tab is shown and registered with
     * CardStackManager.
     */
    override fun selectOption( selectedTab: NavigationContent, userClicked: Boolean ) {

        if( !userClicked ){
            // hide current content
            when( Navigator.instance.currentContent ){
                NavigationContent.HOME -> homeTab
                NavigationContent.SPORTS -> sportsTab
                NavigationContent.INPLAY -> inPlayTab
                NavigationContent.MYBETS -> myBetsTab
                NavigationContent.SEARCH -> searchTab
                else -> null
            }?.let { content ->
                CardStackManager.removeListener( content )
            }
        }

        // Update the current section with set
        Navigator.updateContent( selectedTab )

        // Wrapped in a lambda so the history push depends on userClicked.
        val showTab: ( CardStack ) -> Unit = { content ->
            setContent( content )
            if( !userClicked )
                addTabToHistory( selectedTab )
        }

        when ( selectedTab ) {
            NavigationContent.HOME -> homeTab
            NavigationContent.SPORTS -> sportsTab
            NavigationContent.INPLAY -> inPlayTab
            NavigationContent.MYBETS -> myBetsTab
            NavigationContent.SEARCH -> searchTab
            else -> null
        }?.let {
            showTab( it )
            CardStackManager.addListener( it )
        }
    }

    override fun navigateToSports( pagedata: String ) {
        openTab( NavigationContent.SPORTS, pagedata )
    }

    override fun openInPlay( pageData: String ){
        openTab( NavigationContent.INPLAY, pageData )
    }

    /**
     * Builds the whole switch as pendingAction. It runs at once if the config is parsed; otherwise
     * hideLoadingIndicator runs it later. Only the latest call is kept. The action selects the tab
     * in both the tab bar and the Navigator, shows it, records it in history, resets home's
     * scroll, and passes pageData to the new content if that content is a PageListener.
     */
    fun openTab( tab: NavigationContent, pageData: String ){

        pendingAction = {
            // hide current content
            when( Navigator.instance.currentContent ){
                NavigationContent.HOME -> homeTab
                NavigationContent.SPORTS -> sportsTab
                NavigationContent.INPLAY -> inPlayTab
                NavigationContent.MYBETS -> myBetsTab
                NavigationContent.SEARCH -> searchTab
                else -> null
            }?.let { existingContent ->
                CardStackManager.removeListener( existingContent )
            }

            // Update the current section with set
            tabModule.selectedOption = tab
            Navigator.updateContent( tab )

            val showTab: ( CardStack ) -> Unit = { content ->
                setContent( content )
                addTabToHistory( tab )
            }

            when( tab ){
                NavigationContent.HOME -> homeTab
                NavigationContent.SPORTS -> sportsTab
                NavigationContent.INPLAY -> inPlayTab
                NavigationContent.MYBETS -> myBetsTab
                NavigationContent.SEARCH -> searchTab
                else -> null
            }?.let {
                showTab( it )
                CardStackManager.addListener( it )
            }

            homeTab.resetScroll()

            // open home screen card
            ( currentContent as? PageListener )?.loadPageData( pageData )
            pendingAction = null
        }

        // otherwise the action runs once loading has finished
        if( DataRegistry.sportsConfig.parsed )
            pendingAction?.invoke()

    }

    /**
     * Runs its body at most once, and only when neither the splash nor the update view is showing.
     * A location splash is added only if regionCode is non-empty.
     */
    override fun hideLoadingIndicator() {
        if( ( !delayZoomIn && !showingSplash ) && !stopped ){
            if( GeolocationManager.regionCode != "" ) {
                val splash = LocationSetupView( context )
                splash.delegate = this
                startupView = splash
                LaunchMonitor.startupShown()
                this.appendChild( splash )
            }
            delegate?.get()?.onStartupComplete()
            delayZoomIn = true

            // attempt navigate to homepage now
            pendingAction?.invoke()

            // On the validator's later pass, the content's scale is tweened from its current
            // scaleX (or 1 if there is no content) to 1, with a duration argument of 0.6. Example:
            // from 0.9 up to 1.
            DataRegistry.validator.invokeLater {
                tween( {
                    currentContent?.let { content ->
                        content.scaleX = it
                        content.scaleY = it
                    }
                }, { currentContent?.scaleX ?: 1f }, { 1f }, .6f )
            }
        }
    }

    /**
     * Marks the screen stopped, tells the delegate startup is complete, covers the UI with the
     * update-required view, stops both feeds and hides the soft keyboard.
     */
    override fun onPageRefresh() {
        stopped = true

        delegate?.get()?.onStartupComplete()

        this.appendChild( UpdateRequiredView( context ))
        DataRegistry.dispatcher.disconnect()
        DataRegistry.requestHandler.disconnect()
        ( context.getSystemService( Context.INPUT_METHOD_SERVICE ) as InputMethodManager ).hideSoftInputFromWindow( windowToken, 0 )
    }

    /**
     * Runs for every parsed config. Identity, cookies, activity limits, currency and feeds are set
     * up each time, while the background, popup root, tabs, header and version check are set up
     * only on the first call. It finishes by replacing the session-expiry timer.
     */
    @Suppress( "DEPRECATION" )
    @Throws( IOException::class )
    override fun onConfigParsed( flashVars: SportsConfig ){

        // get our uqid from memory
        var uqid = UserPreferences.getStringPref( StringPreferenceKey.UQID )

        // new installs do not contain shared prefs for us to retrieve a unique id so will default to android system id
        if( uqid == null ) {
            // Hyphens are removed from ANDROID_ID and the result is regrouped 8-4-4-4-12 with
            // hyphens. If fewer than 32 characters remain, the pattern finds no match and the
            // value is stored unchanged. Because it is stored, later parses read it from
            // preferences.
            App.applicationContext?.let { appContext ->
                Settings.Secure.getString( appContext.contentResolver, Settings.Secure.ANDROID_ID )?.let { androidID ->
                    Pattern.compile( "(.{8})(.{4})(.{4})(.{4})(.{12})" )
                            .matcher( androidID.replace( "-", "" ))
                            .replaceAll( "$1-$2-$3-$4-$5" )
                            .also {
                                uqid = it
                                // store the formatted id in shared prefs
                                UserPreferences.putStringPref( StringPreferenceKey.UQID, it )
                            }
                }
            }
        }

        // The fixed fallback is used only when neither preferences nor the system provide an id.
        CookieRepository.getInstance().setUqid( uqid ?: "00000000-0000-0000-0000-000000000000" )

        clearCache()

        // request cookies; once they are in, this configuration's activity limits apply (a login
        // during the session brings a new configuration)
        DataRegistry.dispatcher.subscribe( "#AL#", handler = ActivityLimitUpdater( flashVars ) )

        // reconfigure shared state
        if( !initialised ) {
            // Set before the setup steps so that this block cannot run twice.
            initialised = true

            // Becomes both the popup root and the background, and it covers the full screen
            // height.
            val background = TouchHandlingContainer( context )
            backgroundView = background
            // Popup top inset is the regulatory bar's height plus the status bar plus a 50-point margin.
            PopupManager.offsetY = topOffset + App.topInset + 50
            background.height = App.heightDp
            PopupManager.attachRoot( background )
            LoginSingleton.getInstance().syncAuthTokenOnce()
            setupTabsAndHeader()

            versionChecker.checkForUpdate()
        }

        // configure locale and currency
        LanguageResources().fetchLanguageData()

        // If the symbol is missing or fails to decode, the previous CurrencyFormat symbol is
        // replaced or kept as the code dictates, and the problem is traced.
        flashVars.currencySymbol?.let {
            // The symbol may arrive HTML-encoded, for example &pound; decodes to £. The legacy
            // overload is used below API 24, which is why the function suppresses deprecation.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                Html.fromHtml( it, Html.FROM_HTML_MODE_LEGACY )
            } else {
                Html.fromHtml( it )
            }.let { symbol ->
                CurrencyFormat.currencySymbol = symbol?.toString()
                if( CurrencyFormat.currencySymbol == null )
                    ErrorReporter.trace( "Failed to decode currency symbol" )
            }
        } ?: ErrorReporter.trace( "No currency symbol received" )

        // With no prefix flag, the symbol is treated as a prefix. Example: currencyPrefixSymbol
        // false gives useSuffix true, and null gives false. A missing space flag means no space.
        CurrencyFormat.useSuffix = !( flashVars.currencyPrefixSymbol ?: true )
        CurrencyFormat.useSpace = flashVars.currencySpaceRequired ?: false

        val user = DataRegistry.user
        GeoComplyHolder.refresh() // the location check: started for a logged-in user, stopped after logout
        // The request handler reconnects and the config subscription is made before the dispatcher
        // reconnects and the login and tab-bar topics are subscribed.
        DataRegistry.requestHandler.reconnect()
        DataRegistry.configHolder?.subscribeToConfig()

        // start pulling data
        DataRegistry.dispatcher.reconnect()


        // fetch login data
        DataRegistry.dispatcher.subscribe( "#LM#", endpoint = "/apploginapi/getdata?a=1&" ) {  }

        // fetch tab bar data
        DataRegistry.dispatcher.subscribe( "#TB#", endpoint = "/apptabbarapi/getdata?a=1&" ) {  }

        tabModule.requestTabData()
        regulatoryHeader.refresh()

        // stop any previous timers
        if ( sessionTimerTask != null )
            // Cancels only the task. The Timer that was scheduling it is not kept anywhere in this
            // class.
            sessionTimerTask!!.cancel()

        // set timer to expire user when session times out
        flashVars.timeLeft?.toIntOrNull()?.also { expiration ->
            val calendarInstance = Calendar.getInstance()
            // timeLeft is read as whole seconds. A value that is missing or not numeric skips the
            // timer and reaches the trace below.
            calendarInstance.add( Calendar.SECOND, expiration )

            // Example: 1800 seconds leaves a difference of at most 1,800,000 ms, which integer
            // division reports as 29 or 30 minutes.
            InfoReporter.log( LogGroup.SESSION_ENTRY, "Session will expire in ${( ( calendarInstance.timeInMillis - System.currentTimeMillis() ) / 60000 )} minutes" )
            val timer = Timer()
            val expiryTask = object : TimerTask() {
                override fun run() {
                    // The task checks the deadline once a second, starting one second after
                    // scheduling. Once the deadline has passed, it cancels itself and switches to
                    // the main thread to change state.
                    if( Calendar.getInstance().after( calendarInstance )) {
                        cancel()
                        val task = this
                        CoroutineScope( Dispatchers.Main ).launch {
                            // A newer config may have replaced this task already. In that case
                            // expiry is not recorded.
                            if( sessionTimerTask === task ) {
                                sessionExpired = true
                                sessionTimerTask = null
                            }
                        }
                    }
                }
            }
            timer.schedule( expiryTask, 1000, 1000 )
            sessionTimerTask = expiryTask
            // A logged-in user's session topic is built from the session cookie, or left empty if
            // there is none, and the stem it returns is kept. For a logged-out user the stem is
            // cleared and any affiliate code is sent.
            if( user.isLoggedIn ){
                // fetch affiliate code
                DataRegistry.dispatcher.subscribe( "S_${ CookieRepository.getInstance().getSessionIdCookie() ?: "" }" ){ topic ->
                    activeStemView = DataRegistry.stemStore.getStem( topic )
                }
            } else {
                activeStemView = null
                if( affiliateCode != "" )
                    setAffiliateCookie( affiliateCode )
            }
        } ?: run {
            ErrorReporter.trace( "Missing session expiry information, user will not expire", flashVars.timeLeft ?: "" )
        }


    }

    /**
     * Every www in the host with scheme is replaced by members. The request's errors are ignored
     * through an empty handler.
     */
    private fun setAffiliateCookie( code: String ){
        HTTPLoader().let {
            it.onError = { }
            it.load( "${ DataRegistry.config.domain.toHostWithScheme().replace( "www", "members" ) }/Members/Helpers/DefaultAff.aspx?affiliate=${code}"
                    , HttpRequest() )
        }
    }

    /**
     * Switches the visible tab. Re-selecting the shown content dismisses its cards instead.
     * currentContent is updated before the null and data-source checks, so an early return leaves
     * the previous content attached.
     */
    private fun setContent( value: CardStack? ){

        if( currentContent == value ) {
            ( currentContent as? PageListener )?.dismiss()
            return
        }

        val previousContent = currentContent
        currentContent = value

        val content = value ?: return
        val betSlipModule = DataRegistry.dataSource ?: return

        // The bet slip and the edit-bets module are attached to the new tab's web view.
        betSlipModule.attachWebView( content.webView )
        betSlipModule.editBetsModule?.addListener( content.webView )

        content.includeInLayout = false
        content.percentWidth = WidthFraction.Full.value
        content.y = topOffset
        // Example: a screen height of 800, a tab bar of 56 and a topOffset of 40 give 704.
        content.height = App.heightDp - tabModule.height - topOffset
        // Index 0 keeps live content below the reload snapshots and the other overlays.
        insertChild( content, 0 )
        content.visible = true
        // A one-shot hook: after the first layout it marks this container dirty and then removes
        // itself.
        content.postLayout = {
            markLayoutDirty()
            content.postLayout = null
        }
        content.webView.suspended = false

        if( previousContent != null ) {
            // The outgoing tab is told through JS to hide its edit-betslip view.
            previousContent.webView.evaluateScript( JsMethodRegistry.findMethodName( NativeCallback.EdotBetslipHide ) + "()" )
        }

        // The old tab is suspended and detached only on the validator's later pass, so both tabs
        // stay attached until then.
        DataRegistry.validator.invokeLater {
            previousContent?.let {
                it.webView.suspended = true
                removeView( it )
            }
        }
    }

    override fun onLayoutRequested(){

        super.onLayoutRequested()

        // update sizes
        backgroundView.width = width
        // On each size report, the background is resized to the screen and the bet slip and
        // current content are resized. Nothing happens unless content is shown and the data source
        // is a BetSlipModule.
        App.addObserver( this, "updateDisplayList" ){ size ->
            currentContent?.let { content ->
                backgroundView.height = size.heightDp
                backgroundView.width = size.screenWidth
                val betSlipModule = DataRegistry.dataSource as? BetSlipModule ?: return@let
                var heightAdjustments = 0f
                if( topOffset != 0f )
                    // Example: a height of 800, a topOffset of 40, a topInset of 24 and a
                    // tabBarHeight of 56 give a bet slip height of 680. With topOffset 0 it would
                    // be 744.
                    heightAdjustments = topOffset + size.topInset
                betSlipModule.height = size.heightDp - heightAdjustments - tabBarHeight
                content.height = height - tabModule.height - topOffset
                content.width = width
            }
        }

        // Pins the tab bar to the bottom again after the container's own layout.
        ValidatedLayout.alignOps.alignYToBottom( this, tabModule, 0f )

    }

    override fun paintGraphics(
        rect: Bounds,
        graphics: ShapeRenderer
    ) {
        // Fills the whole area with the theme background color.
        graphics.fillRect( rect, ThemeColors.background )
    }

    /**
     * Stores the new top height and moves popups, the current content and the bet slip below it.
     */
    override fun onResize( height: Float ){

        topOffset = height

        PopupManager.setRootY( height )
        PopupManager.offsetX = App.topInset + 50 + topOffset

        currentContent?.let {
            it.y = topOffset
            it.height = App.heightDp - tabModule.height - topOffset
        }

        val statusBarHeight = App.topInset

        // The popup offset is the status bar height plus 50 plus the new top height.
        PopupManager.offsetY = statusBarHeight + 50 + topOffset


        ( DataRegistry.dataSource as? BetSlipModule )?.let {
            // At a height of 0 the bet slip keeps its previous position. Example: a topInset of
            // 24, a height of 40, a screen height of 800 and a tab bar of 56 give y 64 and height
            // 680.
            if( height != 0f ) {
                it.y = if ( height != 0f ) statusBarHeight + height else 0f
                it.height = App.heightDp - it.y - tabModule.height
            }
        }
    }

    private fun addTabToHistory( tab: NavigationContent ) {
        // Example: [HOME, SPORTS] stays the same when SPORTS is added again, and becomes [HOME,
        // SPORTS, HOME] when HOME is added. Duplicates that are not adjacent are kept.
        if ( tabHistory.isEmpty() || tabHistory.last() != tab ) {
            tabHistory.add( tab )
        }
    }

}
