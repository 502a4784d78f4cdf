/*
 * Runs the app's first screen. It paints a graphite background under a green overlay and waits for
 * the network. Once online it either shows a debug panel or goes straight to a location permission
 * check. Network and geolocation events arrive through the monitor and manager it registers with,
 * and the outcomes are passed to the delegate as onDismiss, onCancel or onRetry. Views queued in
 * setupItems are shown one at a time by showNextSetupItem, and release unregisters from the
 * monitor, manager and App and cancels the two stored animations.
 */
package com.calbeza.startupmodule

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import app.theme.ThemeColors
import com.calbeza.geolocationmodule.GeolocationManager
import com.calbeza.geolocationmodule.LocationCallbacks
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.loginlib.LoginHeaderPresenter
import com.calbeza.mainmodule.ConnectivityDelegate
import com.calbeza.mainmodule.NetworkConnectivityMonitor
import com.calbeza.sportsbook.App
import com.calbeza.sportsbook.SettingsActivity
import com.calbeza.sportsbook.AppConfig
import java.lang.ref.WeakReference
import java.net.URL
import kotlin.jvm.internal.Ref

class StartupScreen(context: Context) : ValidatedLayout(context), LocationCallbacks, ConnectivityDelegate, StartupDelegate, SetupItemDelegate {
    var delegate: StartupListener2? = null
    /**
     * Built on first access, which createChildren triggers. release disposes it only if the
     * referent is still reachable.
     */
    private val greenScreenRef: WeakReference<StartupView2> by lazy { WeakReference(StartupView2(context)) }
    /**
     * A first-in first-out queue: onResumed appends and showNextSetupItem takes from index 0.
     * onStartupCompleted starts its tween only while this is empty.
     */
    private val setupItems: ArrayList<StartupScreen2> by lazy { ArrayList() }
    /**
     * The queued view shown last, which is detached before the next view is appended.
     */
    private var currentSetupItem: StartupScreen2? = null
    private var setupView: StartupView? = null
    /**
     * Non-null only while waiting for the network, so release can tell that the monitor
     * registration is still live.
     */
    private var loadingView: StartupView3? = null
    private var introAnimation: TweenAnimation? = null
    private var fadeAnimation: TweenAnimation? = null

    override fun createChildren() {
        // Keeps this screen at the app's usable width and height whenever App reports a change.
        // The observer is removed in release.
        App.addObserver(this) { width = it.usableWidth; height = it.heightDp }
        greenScreenRef.get()?.let { appendChild(it) }
        // With network, setup starts at once; otherwise the loading view stays up until
        // onNetworkAvailable.
        if (NetworkConnectivityMonitor.isAvailable()) {
            resumeSetup()
        } else {
            loadingView = StartupView3(context)
            appendChild(loadingView!!)
            NetworkConnectivityMonitor.addDelegate(this)
        }
    }

    override fun onStateChanged(state: String) {
        super<LocationCallbacks>.onStateChanged(state)
    }

    override fun onNetworkAvailable() {
        // The delegate is dropped and loadingView cleared before setup resumes, so release does
        // not try to unregister again.
        NetworkConnectivityMonitor.removeDelegate(this)
        loadingView?.let { removeChild(it); loadingView = null }
        resumeSetup()
    }

    override fun onNetworkLost() {}
    override fun onUpdateAvailable() {}

    private fun resumeSetup() {
        // Debug builds first offer the settings screen; setup goes on from the labels' handlers.
        if (AppConfig.IS_DEBUG) {
            showDebugOptions()
            return
        }
        // In release builds the delegate dismisses before the permission check, the same order the
        // debug handlers use.
        delegate?.onDismiss()
        checkLocationPermission()
    }

    /**
     * The domain, a settings link, a continue link and a 10 s countdown, after which setup goes on
     * unless one of the links was tapped first.
     */
    private fun showDebugOptions() {
        val flag = Ref.BooleanRef()
        val domainLabel = LabelView(context).apply { text = DataRegistry.config.domain.toString(); textFormat = StartupTextStyles.getSmallValueStyle() }
        val settingsLabel = LabelView(context).apply { text = "Settings"; textFormat = StartupTextStyles.getLabelStyle() }
        val continueLabel = LabelView(context).apply { text = "Continue"; textFormat = StartupTextStyles.getLabelStyle() }
        val countdownLabel = LabelView(context).apply { textFormat = StartupTextStyles.getSmallValueStyle() }
        // Labels stack down from the vertical middle in 50-unit steps, each 40 high. For a height
        // of 800 they sit at y 400, 450, 500 and 550 with 10-unit gaps. Width and height are read
        // once, so later resizes do not move them.
        listOf(domainLabel, settingsLabel, continueLabel, countdownLabel).forEachIndexed { i, label ->
            label.width = width
            label.height = 40f
            label.y = height / 2 + i * 50f
            appendChild(label)
        }
        // Both handlers and FadeOutAction share flag. A tap on either link sets it, so the 10 s
        // FadeOutAction then does nothing.
        settingsLabel.tapHandler = SettingsHandler(flag, settingsLabel, this, domainLabel, continueLabel, countdownLabel)
        continueLabel.tapHandler = LoginCompleteHandler(this, flag, settingsLabel, domainLabel, continueLabel, countdownLabel)
        // The timer and the delayed FadeOutAction both span 10 s, so the countdown runs out as the
        // auto-continue check fires.
        BootCountdownTimer(countdownLabel).start()
        after(10f, FadeOutAction(flag, this, settingsLabel, domainLabel, continueLabel, countdownLabel))
    }

    override fun onStartupStarted() { delegate?.onCancel() }

    override fun onStartupFinished() { LoginHeaderPresenter.getInstance().showHeader() }

    override fun onStartupCompleted() {
        if (setupItems.isEmpty()) {
            // The tween runs from 1 to 0 over 0.4 s with an empty update, so it changes nothing
            // itself. It is kept so release can cancel it.
            introAnimation = tween({ }, { 1f }, { 0f }, 0.4f)
        }
    }

    private class FadeOutAction(
        private val flag: Ref.BooleanRef, private val screen: StartupScreen,
        private val label1: LabelView, private val label2: LabelView,
        private val label3: LabelView, private val label4: LabelView
    ) : () -> Unit {
        override fun invoke() {
            // flag is still false only if neither link was tapped during the 10 s.
            if (!flag.element) {
                screen.delegate?.onDismiss()
                // The labels stay until the 0.2 s fade completes, while the permission check below
                // has already started.
                tween({ a -> label1.alpha = a; label2.alpha = a; label3.alpha = a; label4.alpha = a }, { 1f }, { 0f }, 0.2f)
                    .onComplete { screen.removeChild(label1); screen.removeChild(label2); screen.removeChild(label3); screen.removeChild(label4) }
                screen.checkLocationPermission()
            }
        }
    }

    // The onTimeout that follows a domain switch puts the main screen in (a second onCancel would
    // fade this screen out before the welcome page).
    override fun onServicesDisabled() {
        GeolocationManager.addDelegate(this)
    }

    override fun onPreciseServicesDisabled() {
        // Registers for location events and lays a StartupScreenView over the current children.
        GeolocationManager.addDelegate(this); appendChild(StartupScreenView(context))
    }

    override fun onPrimaryClick() {
        showNextSetupItem()
    }

    override fun onClose() { delegate?.onRetry() }
    override fun onSecondaryClick() {}

    override fun onResumed() {
        GeolocationManager.addDelegate(this)

        // Queued before the delays below so that showNextSetupItem finds it when the final tween
        // completes.
        setupItems.add(LocationSetupView(context))

        // Timeline: after 0.2 s the green overlay fades; 0.2 s later a 0.6 s tween starts after a
        // 0.1 s delay. The location view therefore appears about 1.1 s after onResumed.
        after(0.2f) {
            greenScreenRef.get()?.fadeOutAndRemove()
            after(0.2f) {
                fadeAnimation = tween({ }, { 0f }, { 1f }, 0.6f, delay = 0.1f)
                    .onComplete { showNextSetupItem() }
            }
        }
    }

    /**
     * The delegate is told to cancel before the default LocationCallbacks timeout handling runs.
     */
    override fun onTimeout() { delegate?.onCancel(); super<LocationCallbacks>.onTimeout() }

    override fun onStarted() { super<LocationCallbacks>.onStarted() }
    override fun onStopped() { super<LocationCallbacks>.onStopped() }

    private fun showNextSetupItem() {
        currentSetupItem?.detach()

        val borrowedView: ValidatedLayout

        if (setupItems.isEmpty()) {
            // With nothing queued and an empty page, setup is done and the delegate is told.
            // Otherwise onRetry is sent and a fresh StartupView replaces any earlier one.
            if (GeolocationManager.getInstance().page == "") { notifyDelegateReady(); return }
            delegate?.onRetry()
            setupView?.let { removeChild(it) }
            // Held through a WeakReference, so the view's link back does not keep this screen
            // reachable.
            setupView = StartupView(context).also { it.delegate = WeakReference(this) }
            borrowedView = setupView!!
        } else {
            // Each queued view is sized to this screen's current size, and its callbacks such as
            // onPrimaryClick and onClose come here.
            val nextView = setupItems.removeAt(0)
            nextView.width = width
            nextView.height = height
            nextView.delegate = this
            currentSetupItem = nextView
            borrowedView = nextView
        }

        appendChild(borrowedView)
    }

    fun restartSetup() { showNextSetupItem() }

    private fun notifyDelegateReady() {
        delegate?.onCancel()
    }

    fun checkLocationPermission() {
        // Granted permission ends setup through onCancel. Otherwise this screen registers with the
        // manager and asks it to refresh, and the answer arrives through the LocationCallbacks
        // overrides.
        val permissionBool = GeolocationManager.checkLocationPermission(this.context)

        if (permissionBool) {
            notifyDelegateReady()
        } else if (GeolocationManager.checkLocationPermission(this.context)) {
            notifyDelegateReady()
        } else {
            GeolocationManager.addDelegate(this)
            GeolocationManager.refreshFromContext(this.context)
        }
    }

    private class LoginCompleteHandler(
        private val screen: StartupScreen, private val flag: Ref.BooleanRef,
        private val label1: LabelView, private val label2: LabelView,
        private val label3: LabelView, private val label4: LabelView
    ) : (TapEvent) -> Unit {
        override fun invoke(it: TapEvent) {
            // Same sequence as FadeOutAction, but flag is set first so that the pending
            // FadeOutAction is skipped.
            screen.delegate?.onDismiss()
            flag.element = true
            tween({ a -> label1.alpha = a; label2.alpha = a; label3.alpha = a; label4.alpha = a }, { 1f }, { 0f }, 0.2f)
                .onComplete {
                    screen.removeChild(label1); screen.removeChild(label2)
                    screen.removeChild(label3); screen.removeChild(label4)
                }
            screen.checkLocationPermission()
        }
    }

    private class SettingsHandler(
        private val flag: Ref.BooleanRef, private val label1: LabelView,
        private val screen: StartupScreen, private val label2: LabelView,
        private val label3: LabelView, private val label4: LabelView
    ) : (TapEvent) -> Unit {
        override fun invoke(it: TapEvent) {
            UserPreferences.resetStoredString(null)
            flag.element = true
            // This runs only when the settings screen invokes its back callback, after the
            // activity started below has been shown.
            SettingsActivity.onBackPressedCallback = {
                if (AppConfig.OVERRIDE_DOMAIN != null) {
                    // With OVERRIDE_DOMAIN set, the stored last domain is cleared so the fallback
                    // URL below is chosen. With it unset, a stored non-empty domain wins.
                    UserPreferences.putStringPref(
                        StringPreferenceKey.LAST_DOMAIN,
                        ""
                    )
                }
                val domain =
                    if (!UserPreferences.getStringPref(StringPreferenceKey.LAST_DOMAIN).isNullOrEmpty())
                        UserPreferences.getStringPref(StringPreferenceKey.LAST_DOMAIN)
                    else "https://www.sportsbook.example"

                val url = java.net.URL(domain)
                DataRegistry.config.featureFolder = null
                DataRegistry.config.domain = url

                screen.delegate?.onDismiss()
                val tween = tween(
                    { a -> label1.alpha = a; label2.alpha = a; label3.alpha = a; label4.alpha = a },
                    { 1f }, { 0f }, 0.2f
                )
                tween.onComplete {
                    screen.removeChild(label1); screen.removeChild(label2)
                    screen.removeChild(label3); screen.removeChild(label4)
                }
                screen.checkLocationPermission()
            }
            // Starts settings from the settings label's context. The panel stays on screen until
            // the callback above fades it.
            label1.context.startActivity(Intent(label1.context, SettingsActivity::class.java))
        }
    }

    class BootCountdownTimer(private val label: LabelView) :
        CountDownTimer(10000L, 1000L) {
        override fun onFinish() {}
        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates: 9500 ms shows "9 seconds" and 1200 ms shows "1 second".
            // onFinish is empty, so the last tick's text stays.
            val seconds = (millisUntilFinished / 1000).toInt()
            label.text = "App will boot in $seconds ${if (seconds == 1) "second" else "seconds"}"
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // Fills the whole rect, giving the screen its solid background behind all children.
        graphics.fillRect(rect, ThemeColors.graphite)
    }

    fun release() {
        // The monitor is unregistered only while the loading view exists, since onNetworkAvailable
        // already removed the registration otherwise.
        loadingView?.let { NetworkConnectivityMonitor.removeDelegate(this) }
        GeolocationManager.removeDelegate(this)
        introAnimation?.cancel()
        fadeAnimation?.cancel()
        greenScreenRef.get()?.dispose()
        App.removeObserver(this)
    }
}
