package com.calbeza.mainmodule

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.Html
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
import com.calbeza.gen6.config.ConfigWatcher
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataCache
import com.calbeza.gen6.data.SportsConfig
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.OddsFormat
import com.calbeza.gen6.data.Redactor
import com.calbeza.gen6.data.UrlHelper
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.navigation.NavigationListener
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.RequestOptions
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
import com.calbeza.gen6.ui.delayedCall
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.CacheCleaner
import com.calbeza.gen6.util.CurrencyFormat
import com.calbeza.gen6.util.KeyboardHelper
import com.calbeza.gen6.util.PreferenceKey
import com.calbeza.gen6.util.StorageMigration
import com.calbeza.gen6.util.Timers
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.gen6.util.UserStore
import com.calbeza.geolocationmodule.GeolocationManager
import com.calbeza.geolocationmodule.LocationCallbacks
import com.calbeza.headermodule.HeaderContainer
import com.calbeza.loginmodule.LoginManager
import com.calbeza.loginmodule.LoginSingleton
import com.calbeza.mainmodule.tabs.mybets.LoginListener
import com.calbeza.mainmodule.tabs.TabsDelegate
import com.calbeza.mainmodule.tabs.mybets.MyBetsCard
import com.calbeza.pushmessagemodule.PushMessageModule
import com.calbeza.pushnotificationslib.PushManager
import com.calbeza.sportsbook.App
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.sportsbook.IntentHandler
import com.calbeza.sportsbook.locale.mainmodule.MainModuleLocale
import com.calbeza.startupmodule.LocationSplash
import com.calbeza.startupmodule.StartupScreenView
import com.calbeza.startupmodule.StartupDelegate
import com.calbeza.startupmodule.UpdateRequiredView
import com.calbeza.tabbarmodule.TabBarDelegate
import com.calbeza.tabbarmodule.TabBar
import com.calbeza.videobetmodule.VideoBetManager
import com.calbeza.videobetmodule.VideoBetDelegate
import app.theme.ThemeColors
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

class MainScreen(
        context: Context
) : LayoutContainer ( context ),
    MainModule, VersionCheckDelegate, ConnectivityDelegate, NavigationListener, HomeNavigationDelegate, SportsNavigator,
    UserChangeListener, LocationCallbacks, TabBarDelegate, TabNavigator, IntentHandler, LoginListener,
    TabsDelegate, CardStackListener, StartupDelegate, SportsConfigDelegate, VideoBetDelegate {

    private var paused              = false
    private var locationSettingsPending = false

    // startup
    private var showingSplash       = false
    var startupComplete             = false
    private var stopped             = false
    private var startupView         : LocationSplash? = null
    var sessionTimerTask            : TimerTask? = null
    private var sessionExpired      = false
    private var activeStemView      : AffiliateCodeHandler? = null
    private var initialised         = false

    private var connected           = true

    // background and content
    private var currentContent      : CardStack? = null
    private var backgroundView      : ValidatedLayout = ValidatedLayout( context )

    private var topOffset           = 0f
    var delayZoomIn                 = false
    private var pendingAction       : (() -> Unit)? = null

    // tabs
    private val homeTab             : HomeCard by lazy { HomeCard( context )}
    private val sportsTab           : SportsMenuCard by lazy { SportsMenuCard( context )}
    private val inPlayTab           : OverviewCard by lazy { OverviewCard( context )}
    private val myBetsTab           : MyBetsCard by lazy { MyBetsCard( context )}
    private val betSlip             : BetSlipModule by lazy { BetSlipModule( context )}
    private val searchTab           : SiteSearchCard by lazy { SiteSearchCard( context, this@MainScreen )}
    private var tabHistory          = ArrayList< NavigationContent >()
    private val tabModule           : TabBar by lazy { TabBar( context )}
    private val regulatoryHeader    : HeaderContainer by lazy { HeaderContainer( context )}
    private val versionChecker      : AppVersionChecker by lazy { AppVersionChecker( this@MainScreen )}

    private var tabBarHeight        = 0f
    var delegate                    : WeakReference< MainScreenDelegate >? = null

    private var affiliateCode       = ""

    override fun createChildren(){
        CardStackManager.addListener( this )
        AppDelegate.addListener( this )
        AppLifecycle.addObserver( this )

        // build shared state
        DataRegistry.setConfigLoader( ConfigWatcher() )
        DataRegistry.user.setStore( UserStore() )

        // on first launch, clear any legacy settings data
        if( UserPreferences.isFirstLaunch() ){
            // shared preferences
            context.getSharedPreferences( "com.calbeza.gen6.util.UserPreferences", Context.MODE_PRIVATE )
                .edit().clear().apply()

            // shared cookies
            context.getSharedPreferences( "cookieStore", Context.MODE_PRIVATE )
                .edit().clear().apply()

            // WebView storage
            clearWebStorage()
        }

        App.observeSize( this ){
            this@MainScreen.setWidth( it.getAppWidth() )
            this@MainScreen.setX( it.getAppX() )
            this@MainScreen.setHeight( it.getAppHeight() )
        }

        // Loaded after the first-launch wipe, so a first launch starts from the just-cleared
        // cookie store.
        CookieRepository.getInstance().load()
        // The in-app proxy (localhost:4365) must be listening before the tab cards load their pages.
        startServer()
        setupMainTabs()
        clipsToBounds = false
    }

    fun initPushAndLocation(){
        MainModuleLocale.load()
        w1.c_2.a1( s.d_2.b( v8.f0_2.a )){ }
        LaunchMonitor.start()
        PushManager.register( context as Activity )
        PushMessageModule.init( context )

        if( GeolocationManager.isEnabled( context )){
            GeolocationManager.addDelegate( this )
            GeolocationManager.start( context )
        }
    }

    private fun setupTabsAndHeader(){

        // The restricted or update-required screens replace the main UI, so the tabs and header
        // are not built behind them.
        if( showingSplash || stopped )
            return

        LoginManager.getInstance().setDelegate( this )
        // setup tab bar
        tabModule.setPostLayout {
            ValidatedLayout.alignOps.alignYToBottom( this, tabModule, 0f )
        }

        // The tab bar is excluded from layout and pinned to the bottom by constraints instead.
        tabModule.includeInLayout = false
        tabModule.addDelegate( this )

        this.appendChild( tabModule )

        // set betslip height
        tabBarHeight = tabModule.height
        // Without a BetSlipModule module, the background and regulatory header are never added.
        val betSlipModule = DataRegistry.getBetSlip() as? BetSlipModule ?: return
        betSlipModule.height = App.heightDp - betSlipModule.y - tabBarHeight

        // background
        this.appendChild( backgroundView )
        updateDisplayList()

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
        DataRegistry.user.addListener( this )
    }

    private fun setupMainTabs(){
        // listen for config updates
        DataRegistry.user.getConfig().addListener( this )

        LoginSingleton.getInstance().addDelegate( this )

        Navigator.addListener( this )

        // add betslip to shared model
        DataRegistry.setBetSlip( betSlip )

        betSlip.setMainModule( this )

        // setup edit bets module
        betSlip.setEditBetsModule( EditBetsModule() )

        betSlip.getEditBetsModule()?.setDelegate( this )

        this.appendChild( betSlip )

        homeTab.setDelegate( WeakReference( this ) )
        DataRegistry.dispatcher.addConnectionListener( this )

        setContent( homeTab )
        addTabToHistory( NavigationContent.HOME )

        CardStackManager.addListener( homeTab )
    }

    private fun clearWebStorage(){
        // remove any stored data
        CookieRepository.getInstance().clear()

        WebStorage.getInstance().deleteAllData()
    }

    override fun onReload(){
        reloadIfConnected{}
    }

    override fun onRefreshRequested(){
        reloadIfConnected{}
    }

    fun reloadIfConnected( action: () -> Unit ){

        if( !connected ){
            InfoReporter.log( LogGroup.MODULE_LOAD_ENTRY, "Prevented reload, not connected to internet")
            return
        }

        val config = DataRegistry.user.getConfig()
        if( !config.isLoaded() )
            return

        // Clearing the loaded flag makes every later trigger return at the check above until the
        // config loads again, so only one reload runs at a time. It also makes openTab defer its
        // action.
        config.setLoaded( false )

        val content = currentContent ?: return

        // cover the current screen with screenshots until the reload completes
        val contentShot = content.screenshot()
        contentShot.includeInLayout = false
        // An empty tap handler swallows taps so they do not reach the reloading views underneath.
        contentShot.setTapHandler { }
        contentShot.setY( topOffset ) // take clear-view into account
        insertChild( contentShot, 2 )

        var betSlipShot: ValidatedLayout? = null
        var background: ValidatedLayout? = null
        var regulatory: ValidatedLayout? = null
        var tab: ValidatedLayout? = null

        val betSlipComponent = DataRegistry.getBetSlip() as? ValidatedLayout
        if( betSlipComponent != null && betSlipComponent.height > 0f && betSlipComponent.width > 0f ) {
            betSlipComponent.screenshot().let {
                insertChild( it, 5 )
                it.includeInLayout = false
                it.setTapHandler { }
                it.y = (DataRegistry.getBetSlip() as ValidatedLayout).y
                betSlipShot = it
            }
        }
        if( tabModule.height > 0f && tabModule.width > 0f ) {
            tabModule.screenshot().let {
                insertChild( it, indexOfChild( tabModule ) + 1 )
                it.includeInLayout = false
                it.setTapHandler { }
                it.y = tabModule.y
                tab = it
            }
        }
        if( regulatoryHeader.height > 0f ){
            val screenshotBackground = regulatoryHeader.getRegulatoryScreenshotBackground()
            background = screenshotBackground
            screenshotBackground.y = 0f
            val headerShot = regulatoryHeader.screenshot()
            regulatory = headerShot
            headerShot.includeInLayout = false
            headerShot.setTapHandler { }
            headerShot.y = 0f
            insertChild( screenshotBackground, 6 )
            insertChild( headerShot, 7 )
        }

        LaunchMonitor.reset()

        // perform custom logic required for caller
        action()

        // stop data feeds
        DataRegistry.dispatcher.unsubscribe( emptyArray()
                , SubscribeFlags.NO_GRACE_PERIOD)
        DataRegistry.dispatcher.pause()
        DataRegistry.dispatcher.pause()

        Timers.cancelAll()

        // navigate back to home tab if we're not already there
        if( content != homeTab ) {
            setContent( homeTab )
            // Parks the home tab off-screen so it is not seen under the screenshot while it
            // reloads.
            homeTab.y = 9999f
        }

        // The screenshots are removed only when the home tab's reload calls back. Until then they
        // stay on screen and keep absorbing taps.
        homeTab.reload {
            removeView( contentShot )
            betSlipShot?.let { removeView( it ) }
            tab?.let { removeView( it ) }
            background?.let { removeView( it ) }
            regulatory?.let { removeView( it ) }
        }
    }

    override fun onOptionChanged( selectedTab: NavigationContent ){

        when( selectedTab ){
            NavigationContent.HOME -> {
                CardStackManager.removeListener( homeTab )
                setContent( homeTab )
            }
            NavigationContent.SPORTS -> {
                CardStackManager.removeListener( sportsTab )
                sportsTab.reselect()
            }
            NavigationContent.INPLAY -> {
                CardStackManager.removeListener( inPlayTab )
                inPlayTab.reselect()
            }
            NavigationContent.MYBETS -> {
                CardStackManager.removeListener( myBetsTab )
                myBetsTab.reselect()
            }
            NavigationContent.SEARCH -> {
                CardStackManager.removeListener( searchTab )
                searchTab.reselect()
            }
            else -> {}
        }
    }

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
        // Resets the popup flag so the message popup can show again after the reload.
        UserMessagePopup.showing = false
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
        // Pushes the new odds type into every tab's web view and the bet slip. A tab not yet shown
        // is constructed by this access.
        var jsString = "Locator.user.setOddsTypeId(${newValue.getId()})"
        homeTab.webView.evaluateScript( jsString )
        sportsTab.webView.evaluateScript( jsString )
        inPlayTab.webView.evaluateScript( jsString )
        myBetsTab.webView.evaluateScript( jsString )
        searchTab.webView.evaluateScript( jsString )
        DataRegistry.getBetSlip()?.webView?.evaluateScript( jsString )
    }

    fun refreshBetslipWebView(){
        DataRegistry.getBetSlip()?.webView?.evaluateScript( "${JsMethodRegistry.findMethodName( NativeCallback.BetslipUpdated )}()" )
    }

    override fun onNetworkLost(){
        connected = false
    }

    override fun onNetworkAvailable(){
        DataRegistry.user.whenReady {
            // A null task means no live session timer, so the whole screen is reloaded. Otherwise
            // pausing and resuming the feeds is enough to restart their connections.
            if( sessionTimerTask == null ) {
                reloadIfConnected{}
            } else {
                // restart the feeds when no reload is needed
                DataRegistry.dispatcher.pause()
                DataRegistry.dispatcher.pause()
                DataRegistry.dispatcher.resume()
                DataRegistry.dispatcher.resume()
            }
            this.connected = true
        }
    }

    override fun onNavigated( pageData: String, flags: Int? ){
        ActivityLimitController.getInstance().onUserActivity()
        val content = currentContent ?: return
        when {

            // card openers
            pageData[ 0 ] == '#' -> {
                // Backslashes are escaped before quotes so the quote escapes are not doubled, and
                // the page data can sit inside a double-quoted script string. For example a"b\c
                // becomes a\"b\\c.
                val escapedPageData = pageData.replace( "\\", "\\\\" ).replace( "\"", "\\\"" )
                content.webView.evaluateScript( JsMethodRegistry.findMethodName( NativeCallback.OpenCard ) + "(\"$escapedPageData\")" )
            }
            // The second '|' field is a URL-encoded address, opened outside the app. A malformed
            // address is reported and ignored.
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
                        ErrorReporter.trace( "Unable to launch URL within the app", pageData )
                    }
                }
            }

            // open games card for SportsLaunch
            pageData.contains( "/SportsLaunch/" ) -> {
                currentContent?.let {
                    GamesCard( context ).let {
                        it.setUrl( pageData )
                        content.addCard( it )
                    }
                }
            }

            // Only the part before '?' is checked for the path, so a query string cannot satisfy
            // it. "state=True" may appear anywhere.
            pageData.contains( "state=True" ) && pageData.split( "?" )[ 0 ]
                .contains( "members/services/notifications/completehopper" ) -> {
                currentContent?.closeAllCards()

                RedirectWebPage( context ).let {
                    it.setUrl( pageData )
                    PopupManager.show( it )
                }
            }

            else -> {
                currentContent?.let {
                    WebCard.open( context, it, pageData )
                }
            }
        }
    }

    override fun onLoginRequested(){
        LoginManager.getInstance().showLogin()
    }

    /**
     * tabHistory acts as a stack of visited tabs. With one entry or none, false is returned so the
     * system handles back.
     */
    override fun onBackPressed(): Boolean {
        // If there are at least 2 tabs in the history stack, remove the current one and navigate to the previous one.
        if( tabHistory.size > 1 ) {
            // hide current content
            when( Navigator.getHistory().getCurrent() ){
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
            Navigator.setCurrentTab( previousItem )
            tabModule.setSelectedOption( previousItem )
            when ( previousItem ) {
                // Passing true stops selectOption from removing the listener again and from
                // pushing the tab just popped back onto the history.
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

    override fun onCancelled(){
        // noop
    }

    override fun onStateChanged( state: String ){
        super<LocationCallbacks>.onStateChanged( state )
    }

    override fun onStartupStarted(){
        LaunchMonitor.start()
    }

    override fun onLoginStarted(){
        super<LoginListener>.onLoginStarted()
    }

    override fun onLoginFinished(){
        DataRegistry.user.let {
            if( it.getShowWelcome() ) {
                it.setShowWelcome( false )

                delayedCall( .3f ){
                    PopupManager.show( RedirectWebPage( context ))
                }
            }
        }
    }

    override fun onServicesDisabled(){
        GeolocationManager.removeDelegate( this )
        homeTab.reset()
        reloadIfConnected{}
    }

    override fun onLaunchReady(){
        // Lifecycle callbacks are dropped once launch is ready and resumed after the route
        // completes.
        AppLifecycle.removeObserver( this )
    }

    override fun onStartupFinished(){
        GeolocationManager.removeDelegate( this )

        // Setting the flag stops setupTabsAndHeader and hideLoadingIndicator from building the
        // main UI over the restricted view.
        showingSplash = true
        this.appendChild( StartupScreenView( context ))
        delegate?.get()?.onStartupScreenShown()
    }

    override fun onRouteComplete(){

        // Set when the user was sent to the location settings, so the location is refreshed once
        // on return.
        if ( locationSettingsPending ){
            locationSettingsPending = false
            GeolocationManager.refresh( context )
        }

        AppLifecycle.addObserver( this )
    }

    override fun onResumed(){
        GeolocationManager.refresh( context )
    }

    override fun onLocationSettingsRequested(){
        // send the user to the location settings once startup has completed
        if( startupComplete ){
            locationSettingsPending = true
            context.startActivity( Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ))
        }
    }

    override fun onLocationDisabled(){
        if( startupComplete ){
            locationSettingsPending = true
            context.startActivity( Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ))
        }
    }

    override fun onTimeout(){
        super<LocationCallbacks>.onTimeout()
    }

    override fun onChanged(){
        LaunchMonitor.reset()
    }

    override fun onContentChanged( tab: NavigationContent ){
        super<NavigationListener>.onContentChanged( tab )
    }

    override fun onSportsNavigation( pageData: String ){
        openTab( NavigationContent.SPORTS, pageData )
    }

    override fun onVideoBetOpened(){
        paused = true
        delegate?.get()?.onVideoBetChanged()
    }

    override fun onVideoBetClosed(){
        paused = false
        delegate?.get()?.onVideoBetChanged()
    }

    fun isPaused(): Boolean {
        return paused
    }

    fun applyConfiguration( newConfig: Configuration ){
        currentContent?.webView?.handleConfigurationChange( newConfig )
    }

    fun closeVideoBet(){
        VideoBetManager.close()
    }

    override fun openInPlayFromHome( pageData: String ) {
        openTab( NavigationContent.INPLAY, pageData )
    }

    /**
     * Only programmatic selections (userClicked false) remove the old tab's card stack listener
     * and record history here.
     */
    override fun selectOption( selectedTab: NavigationContent, userClicked: Boolean ) {

        if( !userClicked ){
            // hide current content
            when( Navigator.getHistory().getCurrent() ){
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
        Navigator.setCurrentTab( selectedTab )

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
     * The navigation is stored and run at once only if the config is loaded. Otherwise
     * hideLoadingIndicator runs it later. A newer call replaces an older pending one.
     */
    fun openTab( tab: NavigationContent, pageData: String ){

        pendingAction = {
            // hide current content
            when( Navigator.getHistory().getCurrent() ){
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
            tabModule.setSelectedOption( tab )
            Navigator.setCurrentTab( tab )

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

            homeTab.collapse()

            // open home screen card
            ( currentContent as? NavigableTab )?.navigateTo( pageData )
            pendingAction = null
        }

        // otherwise the action runs once loading has finished
        if( DataRegistry.user.getConfig().isLoaded() )
            // The action clears pendingAction itself, so it never replays.
            pendingAction?.invoke()

    }

    /**
     * Runs once: delayZoomIn is set true below, and the splash or update screens (showingSplash,
     * stopped) block it. The location splash appears only when a region is known.
     */
    override fun hideLoadingIndicator() {
        if( ( !delayZoomIn && !showingSplash ) && !stopped ){
            if( GeolocationManager.getState().getRegion() != "" ) {
                val splash = LocationSplash( context )
                splash.setDelegate( WeakReference( this ))
                startupView = splash
                LaunchMonitor.startupShown()
                this.appendChild( splash )
            }
            delegate?.get()?.onStartupScreenShown()
            delayZoomIn = true

            // attempt navigate to homepage now
            pendingAction?.invoke()

            DataRegistry.user.whenReady {
                tween( {
                    currentContent?.let { content ->
                        content.scaleX = it
                        content.scaleY = it
                    }
                }, {}, {}, .6f )
            }
        }
    }

    override fun onPageRefresh() {
        // Blocks further startup UI; the feeds stay paused behind the update-required view.
        stopped = true

        delegate?.get()?.onStartupScreenShown()

        this.appendChild( UpdateRequiredView( context ))
        DataRegistry.dispatcher.pause()
        DataRegistry.dispatcher.pause()
        KeyboardHelper.hide( this )
    }

    @Suppress( "DEPRECATION" )
    @Throws( IOException::class )
    override fun onFlashVarsReceived( flashVars: SportsConfig ){

        // get our uqid from memory
        var uqid = UserPreferences.getString( PreferenceKey.UQID )

        // new installs do not contain shared prefs for us to retrieve a unique id so will default to android system id
        if( uqid == null ) {
            App.getAppContext()?.let { appContext ->
                Settings.Secure.getString( appContext.contentResolver, Settings.Secure.ANDROID_ID )?.let { androidID ->
                    Pattern.compile( "(.{8})(.{4})(.{4})(.{4})(.{12})" )
                            .matcher( u8.p_2.P0( androidID ))
                            .replaceAll( "$1-$2-$3-$4-$5" )
                            .also {
                                uqid = it
                                // store the formatted id in shared prefs
                                UserPreferences.setString( PreferenceKey.UQID, it )
                            }
                }
            }
        }

        // When neither the stored preference nor the system id yields a value, a fixed all-zero id
        // is sent.
        CookieRepository.getInstance().setDeviceId( uqid ?: "00000000-0000-0000-0000-000000000000" )

        CacheCleaner.clean()

        DataCache.clear()

        // reconfigure shared state
        if( !initialised ) {
            // request cookies
            DataRegistry.dispatcher.subscribe( "#AL#" ) {  }
            initialised = true

            val background = MainBackground( context )
            backgroundView = background
            // Popup top inset is the header height plus the status bar plus a 50-point margin.
            PopupManager.setTopInset( PopupManager.getHeaderHeight() + App.getStatusBarHeight() + 50 )
            background.height = App.heightDp
            PopupManager.setBackground( background )
            LoginSingleton.getInstance().prefetch()
            setupTabsAndHeader()

            StorageMigration.migrate()
            // Scoped storage migration applies only on API 30 and later.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R )
                StorageMigration.migrateScopedStorage( context )
            versionChecker.check()
        }

        // configure locale and currency
        MainModuleLocale.setLocale( this, flashVars.getLocale() )

        flashVars.getCurrencySymbol()?.let {
            // The symbol may arrive HTML-encoded, for example &pound; decodes to £. The legacy
            // overload is used below API 24, which is why the function suppresses deprecation.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                Html.fromHtml( it, Html.FROM_HTML_MODE_LEGACY )
            } else {
                Html.fromHtml( it )
            }.let { symbol ->
                CurrencyFormat.setSymbol( symbol?.toString() )
                if( CurrencyFormat.getSymbol() == null )
                    ErrorReporter.trace( "Failed to decode currency symbol" )
            }
        } ?: ErrorReporter.trace( "No currency symbol received" )

        CurrencyFormat.setCode( flashVars.getCurrencyCode() )
        CurrencyFormat.setDecimalSeparator( flashVars.getDecimalSeparator() )
        CurrencyFormat.setGroupSeparator( flashVars.getGroupSeparator() )
        CurrencyFormat.setSymbolAfter( flashVars.getSymbolAfter() ?: false )
        CurrencyFormat.setSymbolSpaced( flashVars.getSymbolSpaced() ?: false )

        val user = DataRegistry.user
        DataRegistry.dispatcher.resume()
        DataRegistry.getConfigLoader()?.reload()

        // start pulling data
        DataRegistry.dispatcher.resume()

        // Username, email and token are joined as regex alternatives. A '+' (common in emails) is
        // escaped so it matches literally, e.g. a+b@host becomes a\+b@host.
        Redactor.setPattern( "(${user.getUsername()})|(${user.getEmail()})|(${user.getToken()})".replace( "+", "\\+" ))

        // fetch login data
        DataRegistry.dispatcher.subscribe( "#LM#", apiCall = "/apploginapi/getdata?a=1&" ) {  }

        // fetch tab bar data
        DataRegistry.dispatcher.subscribe( "#TB#", apiCall = "/apptabbarapi/getdata?a=1&" ) {  }

        tabModule.refresh()
        regulatoryHeader.refresh()

        // stop any previous timers
        if ( sessionTimerTask != null )
            sessionTimerTask!!.cancel()

        // set timer to expire user when session times out
        flashVars.getSessionExpiry()?.toIntOrNull()?.also { expiration ->
            val calendarInstance = Calendar.getInstance()
            calendarInstance.add( Calendar.SECOND, expiration )

            // Integer division by 60000 ms, so an expiry of 1800 s logs as 30 minutes.
            InfoReporter.log( LogGroup.SESSION_ENTRY, "Session will expire in ${( ( calendarInstance.timeInMillis - System.currentTimeMillis() ) / 60000 )} minutes" )
            val timer = Timer()
            val expiryTask = object : TimerTask() {
                override fun run() {
                    if( Calendar.getInstance().after( calendarInstance )) {
                        // A null task marks the session as expired. onNetworkAvailable uses this
                        // to choose a full reload over a feed restart.
                        sessionExpired = true
                        sessionTimerTask = null
                    }
                }
            }
            timer.schedule( expiryTask, 1000 )
            sessionTimerTask = expiryTask
            // Logged-in users get their affiliate handler from the session topic. Logged-out users
            // only get the affiliate cookie, and only when a code is held.
            if( user.isLoggedIn() ){
                // fetch affiliate code
                DataRegistry.dispatcher.subscribe( "S_${ CookieRepository.getInstance().getSessionId() ?: "" }" ){ topic ->
                    val handler = AffiliateCodeHandler()
                    handler.setStem( DataRegistry.getStems().lookup( topic ))
                    handler.setDelegate( WeakReference( this ))
                    activeStemView = handler
                }
            } else {
                activeStemView = null
                if( affiliateCode != "" )
                    setAffiliateCookie( affiliateCode )
            }
        } ?: run {
            ErrorReporter.trace( "Missing session expiry information, user will not expire", flashVars.getSessionExpiry() ?: "" )
        }

        // The flag prevents a second message popup while one is showing.
        if( user.isLoggedIn() && user.getMessageIds().length > 0 ){
            if( !UserMessagePopup.showing )
                PopupManager.show( UserMessagePopup( context ))
        }

        MainModuleLocale.apply()

    }

    /**
     * The members host is derived from the feed host by swapping "www" for "members". Request
     * errors are ignored.
     */
    private fun setAffiliateCookie( code: String ){
        HttpRequest().let {
            it.setErrorHandler { }
            it.get( "${ UrlHelper.baseUrl( DataRegistry.dispatcher.getHost() ).replace( "www", "members" ) }/Members/Helpers/DefaultAff.aspx?affiliate=${code}"
                    , RequestOptions() )
        }
    }

    /**
     * Selecting the content already shown only notifies it of reselection; nothing is re-attached.
     */
    private fun setContent( value: CardStack? ){

        if( currentContent == value ) {
            ( currentContent as? NavigableTab )?.onReselected()
            return
        }

        val previousContent = currentContent
        currentContent = value

        // A null value, or a missing bet slip, leaves the previous content on screen with the bet
        // slip still attached to it.
        val content = value ?: return
        val betSlipModule = DataRegistry.getBetSlip() ?: return

        // The bet slip and edit-bets modules follow the visible tab's web view, so they attach
        // here before the old one detaches.
        betSlipModule.attachWebView( content.webView )
        betSlipModule.getEditBetsModule()?.attach( content.webView )

        content.includeInLayout = false
        content.percentWidth = WidthFraction.Full.value
        content.y = topOffset
        content.height = App.heightDp - tabModule.height - topOffset
        // Index 0 keeps the content beneath the tab bar, header, bet slip and screenshots.
        insertChild( content, 0 )
        content.show()
        content.setPostLayout {
            updateDisplayList()
            this@MainScreen.setPostLayout( null )
        }
        content.webView.setSuspended( false )

        if( previousContent != null ) {
            betSlipModule.getEditBetsModule()?.detach( previousContent.webView )
            previousContent.webView.evaluateScript( JsMethodRegistry.findMethodName( NativeCallback.EdotBetslipHide ) + "()" )
        }

        // The previous tab is suspended and removed only once the user is ready, so it stays
        // visible until then.
        DataRegistry.user.whenReady {
            previousContent?.let {
                it.webView.setSuspended( true )
                removeView( it )
            }
        }
    }

    override fun layoutChildren(){

        super.layoutChildren()

        // update sizes
        backgroundView.width = width
        App.observeLayout( this, "updateDisplayList" ){ size ->
            currentContent?.let { content ->
                backgroundView.height = size.getAppHeight()
                backgroundView.width = size.getAppWidth()
                val betSlipModule = DataRegistry.getBetSlip() as? BetSlipModule ?: return@let
                // Bet slip height is app height, minus clear-view offset and status bar when an
                // offset exists, minus tab bar. For example 800 − (40 + 24) − 56 = 680.
                var heightAdjustments = 0f
                if( topOffset != 0f )
                    heightAdjustments = topOffset + size.getStatusBarHeight()
                betSlipModule.height = size.getAppHeight() - heightAdjustments - tabBarHeight
                // Content fills the space between the clear-view offset and the tab bar.
                content.height = getHeight() - tabModule.height - topOffset
                content.width = width
            }
        }

        ValidatedLayout.alignOps.alignYToBottom( this, tabModule, 0f )

    }

    override fun paintGraphics(
        rect: Bounds,
        graphics: ShapeRenderer
    ) {
        graphics.fillRect( rect, ThemeColors.getBackground() )
    }

    /**
     * height is the clear-view band at the top. Content and the bet slip are pushed down by it.
     */
    override fun onResize( height: Float ){

        topOffset = height

        PopupManager.setClearViewHeight( height )
        PopupManager.setTopInset( App.getStatusBarHeight() + 50 + topOffset )

        currentContent?.let {
            it.y = topOffset
            it.height = App.heightDp - tabModule.height - topOffset
        }

        val statusBarHeight = App.getStatusBarHeight()

        PopupManager.setTopInset( statusBarHeight + 50 + PopupManager.getHeaderHeight() )

        if( regulatoryHeader.getReady() )
            PopupManager.refreshTopInset( PopupManager.getTopInset() )

        ( DataRegistry.getBetSlip() as? BetSlipModule )?.let {
            // At zero height the bet slip's position and size are left as they are.
            if( height != 0f ) {
                it.y = if ( height != 0f ) statusBarHeight + height else 0f
                it.height = App.heightDp - it.y - tabModule.height
            }
        }
    }

    /**
     * Only consecutive repeats are collapsed. Adding SPORTS to [HOME, SPORTS] changes nothing,
     * while adding HOME gives [HOME, SPORTS, HOME].
     */
    private fun addTabToHistory( tab: NavigationContent ) {
        if ( tabHistory.isEmpty() || tabHistory.last() != tab ) {
            tabHistory.add( tab )
        }
    }

}
