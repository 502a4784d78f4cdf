package com.calbeza.startupmodule

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.FitTextView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.gen6.util.Haptics
import com.calbeza.gen6.util.ReportBuilder
import com.calbeza.gen6.util.ResponseListener
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.geolocationmodule.GeolocationManager
import com.calbeza.geolocationmodule.LocationCallbacks
import com.calbeza.sportsbook.App
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.sportsbook.IntentHandler
import com.calbeza.sportsbook.R

/**
 * Location setup screen shown during startup. Requests the device location via [GeolocationManager]
 * and shows either a confirmation animation or a prompt to change the location settings.
 */
class LocationSetupView(context: Context) : StartupScreen2(context), LocationCallbacks, ResponseListener, IntentHandler {

    /** Current visual state of the screen. */
    private var viewState = LocationViewState.INITIAL_DESCRIPTION
    /** Set when the view state changes so the next [onCreateChildren] pass re-applies visuals. */
    private var needsRefresh = true
    /** Set once the confirming spinner has been shown for its minimum time. */
    private var locationReady = false
    /** Enables the secondary button's link to the website. */
    private var visitEnabled = false
    /** Set once the geolocation module has confirmed the location. */
    private var locationRequested = false

    /** Decorative spinner shown while the geolocation request is running. */
    private val spinner: StartupAnimationView = StartupAnimationView(context)
    /** Check-mark badge shown after a confirmed location. */
    private val locationIcon: SuccessBadgeView = SuccessBadgeView(context)

    /** Brand mark displayed at the top of the screen. */
    private val logo = BitmapView(context)

    /** Message body text (description, prompts, success/error statements). */
    override val message = FitTextView(context)
    /** Primary CTA button (continue / open settings). */
    override val primaryButton = ValidatedLayout(context)
    override val primaryButtonText = FitTextView(context)
    /** Secondary CTA button, opening the website. */
    override val secondaryButton = ValidatedLayout(context)
    override val secondaryButtonText = FitTextView(context)

    /** Timeout timer for the confirming state; see [onResponse]. */
    private val confirmTimer = CountdownTimer(12_000, false)

    /**
     * Detach from the app once the screen tears down.
     */
    override fun onDetachedFromWindow() {
        App.removeObserver(this)
        GeolocationManager.removeDelegate(this)
        AppDelegate.removeDelegate(this)
        super.onDetachedFromWindow()
    }

    /**
     * Stops the spinner and asks the user to enable precise location.
     */
    override fun onStarted() {
        DataRegistry.validator.invokeLater {
            spinner.stopAnimations()
            setViewState(LocationViewState.ENABLE_PRECISE_LOCATION)
        }
    }

    /**
     * The location was confirmed. Moves to [LocationViewState.LOCATION_CONFIRMED] straight away if
     * the spinner has already been shown long enough, and stops listening to [GeolocationManager],
     * which reports a location whose configuration it applied as onTimeout.
     */
    override fun onTimeout() {
        // The manager's confirmation and the one-second minimum for the spinner can arrive in
        // either order, and whichever comes second moves the screen on. A confirmation that
        // arrives before the user taps continue skips the spinner entirely.
        if (locationReady || viewState == LocationViewState.INITIAL_DESCRIPTION) {
            setViewState(LocationViewState.LOCATION_CONFIRMED)
        }
        // Lets the pending one-second callback in the confirming state move on once the minimum
        // time has passed.
        locationRequested = true
        // Removal goes through the validator queue rather than running inside this callback.
        DataRegistry.validator.invokeLater {
            GeolocationManager.removeDelegate(this@LocationSetupView)
        }
    }

    /**
     * The location is restricted: shows the restricted state, overlays a [StartupScreenView] and
     * stops listening to [GeolocationManager].
     */
    override fun onPreciseServicesDisabled() {
        setViewState(LocationViewState.RESTRICTED_LOCATION)
        // The overlay is appended on top of the existing children, which stay in place.
        appendChild(StartupScreenView(context))
        DataRegistry.validator.invokeLater {
            GeolocationManager.removeDelegate(this@LocationSetupView)
        }
    }

    /**
     * Stops the spinner and surfaces the "allow location access" prompt.
     */
    override fun onStopped() {
        DataRegistry.validator.invokeLater {
            spinner.stopAnimations()
            setViewState(LocationViewState.ENABLE_LOCATION_SETTINGS)
        }
    }

    /**
     * Aligns the logo, places the spinner above the centre of the screen and puts the badge on
     * top of it.
     */
    override fun onLayoutRequested() {
        ValidatedLayout.alignOps.align(this, logo)
        super.onLayoutRequested()
        // The spinner's bottom edge sits 50 above the vertical centre. For example, height 800 and
        // spinner height 100 give y = 400 - 50 - 100 = 250.
        spinner.y = (height / 2) - 50 - (spinner.height)
        ValidatedLayout.alignOps.align(this, spinner)

        // Must follow the align call so the badge copies the spinner's final position.
        locationIcon.y = spinner.y
        locationIcon.x = spinner.x
    }

    /**
     * Switch [viewState] and queue a pass so [onCreateChildren] swaps in the matching message and
     * button configuration.
     */
    private fun setViewState(value: LocationViewState) {
        // Re-entering the current state does nothing. Animations and the timer are not replayed,
        // which is why onCancelled restarts the timer itself.
        if (viewState == value) return

        viewState = value

        needsRefresh = true
        markNeedsCreate()
    }

    override fun onLaunchReady() {
        super<IntentHandler>.onLaunchReady()
    }

    override fun onResumed() {
        super<LocationCallbacks>.onResumed()
    }

    /**
     * Response delegate for [confirmTimer]. If the location is still being confirmed when it
     * expires, fall back to the [LocationViewState.LOCATION_UNCONFIRMED] prompt.
     */
    override fun onResponse(timer: CountdownTimer) {
        // Expiry is ignored once the screen has left the confirming state, for example after a
        // confirmation.
        if (viewState == LocationViewState.CONFIRMING_LOCATION) {
            InfoReporter.log(LogGroup.GEOLOCATION_ENTRY, "Failed to gain location after 10 seconds")
            setViewState(LocationViewState.LOCATION_UNCONFIRMED)
        }
    }

    override fun onServicesDisabled() {
        super<LocationCallbacks>.onServicesDisabled()
    }

    override fun handleIntent(intent: android.content.Intent) {
        super<IntentHandler>.handleIntent(intent)
    }

    /**
     * Retries the location request if a settings prompt was showing, then stops listening to the
     * app delegate.
     */
    override fun onRouteComplete() {
        // Only the settings, precise-location and timed-out prompts retry on return. Any other state is left as it
        // is.
        when (viewState) {
            LocationViewState.ENABLE_LOCATION_SETTINGS, LocationViewState.LOCATION_UNCONFIRMED, LocationViewState.ENABLE_PRECISE_LOCATION -> {
                GeolocationManager.refresh(context)
                setViewState(LocationViewState.CONFIRMING_LOCATION)
            }

            else -> Unit
        }
        // Registration is one-shot: a later return needs another settings tap to register again.
        AppDelegate.removeDelegate(this)
    }

    /**
     * Adds the badge and spinner, both hidden until their animations show them.
     */
    override fun initButtons() {
        locationIcon.alpha = 0f
        appendChild(locationIcon)

        spinner.alpha = 0f
        appendChild(spinner)
    }

    override fun onStateChanged(data: String) {
        super<LocationCallbacks>.onStateChanged(data)
    }

    /**
     * Applies the current view state to the message, buttons and animations.
     */
    override fun onCreateChildren() {
        super.onCreateChildren()
        // Without this flag, layout-driven create passes would replay the state's animations and
        // restart the timer.
        if (needsRefresh) {
            needsRefresh = false
            when (viewState) {
                LocationViewState.INITIAL_DESCRIPTION -> {
                    // Message, button and logo fade from 0 to 1 over 0.4 s, starting after 0.1 s.
                    // The spinner entrance starts at 0.3 s.
                    tween({ alpha: Float ->
                        message.alpha = alpha
                        primaryButton.alpha = alpha
                        logo.alpha = alpha
                    }, { 0f }, { 1f }, 0.4f, delay = 0.1f)
                    after(0.3f) {
                        spinner.playEntranceAnimation()
                    }
                    message.text = localText.getString(R.string.checkgamblingpermitted)
                    primaryButton.visible = true
                    primaryButtonText.text = localText.getString(R.string.continuebutton)
                }

                LocationViewState.CONFIRMING_LOCATION -> {
                    // Taps in this state do nothing, because the tap handler only reacts to the
                    // initial and fallback states.
                    primaryButton.alpha = 0f
                    message.text = localText.getString(R.string.confirminglocation)
                    spinner.fadeInSpin()
                    spinner.startBounceAnimation()
                    // Keeps the spinner up for at least one second. It proceeds here only if the
                    // confirmation has already arrived.
                    after(1f) {
                        locationReady = true
                        if (locationRequested) {
                            setViewState(LocationViewState.LOCATION_CONFIRMED)
                        }
                    }
                    // Resetting first makes each attempt count the full 12 000 from the start.
                    confirmTimer.reset()
                    confirmTimer.start()
                }

                LocationViewState.ENABLE_LOCATION_SETTINGS -> {
                    message.text = localText.getString(R.string.allowlocationaccess)

                    primaryButtonText.text = localText.getString(R.string.locationsettings)
                    secondaryButtonText.text = localText.getString(R.string.visitbet365)

                    // Once set, this flag stays set; nothing shown clears it.
                    visitEnabled = true
                    markLayoutDirty()

                    primaryButton.alpha = 1f
                    secondaryButton.alpha = 1f
                    spinner.playHideAnimation()
                }

                LocationViewState.LOCATION_CONFIRMED -> {
                    message.text = localText.getString(R.string.locationconfirmed)
                    primaryButton.alpha = 0f
                    spinner.playExitAnimation()
                    locationIcon.animateIn()
                    // Haptic at 0.6 s. At 2.5 s the badge leaves, then the message fades for 0.2 s
                    // and the logo for 0.4 s.
                    after(0.6f) {
                        Haptics.warning(this)
                    }
                    after(2.5f) {
                        locationIcon.animateOut()
                        tween({ value: Float -> message.alpha = value }, { 1f }, { 0f }, 0.2f, Easings3.easeInOutCubic).then {
                            tween({ value: Float -> logo.alpha = value }, { 1f }, { 0f }, 0.4f)
                        }
                        // Advances at 3.0 s, before the logo fade finishes at 3.1 s.
                        after(0.5f) {
                            delegate?.onPrimaryClick()
                        }
                    }
                }

                LocationViewState.LOCATION_UNCONFIRMED -> {
                    message.text = "We have been unable to determine your location"

                    primaryButtonText.text = localText.getString(R.string.locationsettings)
                    secondaryButtonText.text = localText.getString(R.string.visitbet365)

                    visitEnabled = true
                    markLayoutDirty()

                    primaryButton.alpha = 1f
                    secondaryButton.alpha = 1f
                    spinner.playHideAnimation()

                    InfoReporter.log(LogGroup.GENERAL_ENTRY, "Generating OTS report from location setup view")
                    // A report is generated every time this state is entered.
                    ReportBuilder.sendReport()
                }

                LocationViewState.RESTRICTED_LOCATION -> {
                    spinner.playExitAnimation()
                    after(0.4f) {
                        message.text = "Location is restricted. Restricted location view still to do"
                    }
                }

                LocationViewState.ENABLE_PRECISE_LOCATION -> {
                    message.text = localText.getString(R.string.enablepreciselocation)

                    primaryButtonText.text = localText.getString(R.string.locationsettings)
                    secondaryButtonText.text = localText.getString(R.string.visitbet365)

                    visitEnabled = true
                    markLayoutDirty()

                    primaryButton.alpha = 1f
                    secondaryButton.alpha = 1f
                    spinner.playHideAnimation()
                }
            }
        }
    }

    /**
     * Retries the location request, restarting the timeout if one is already running.
     */
    override fun onCancelled() {
        // setViewState ignores the current state, so the timeout is restarted here by hand.
        if (viewState == LocationViewState.CONFIRMING_LOCATION) {
            confirmTimer.reset()
            confirmTimer.start()
        }

        setViewState(LocationViewState.CONFIRMING_LOCATION)
        GeolocationManager.refresh(context)
    }

    /**
     * Sets up the logo and the buttons. The primary button starts geolocation in the initial state
     * and opens the system location settings in the fallback states; the secondary button opens
     * the website once enabled.
     */
    override fun createChildren() {
        logo.name = "startupmodule/logo_white.png"
        logo.alpha = 0f
        logo.resizeBitmap(25f, 118f)
        // Keeps the logo 50 below the top inset. An inset of 24 puts it at y = 74.
        App.addObserver(this) { logo.y = (it.topInset + 50).toFloat() }
        appendChild(logo)
        // Registered before any start call so expiry always reaches onResponse.
        confirmTimer.addDelegate(this)
        super.createChildren()
        // Stays registered until a confirmed or restricted result removes it.
        GeolocationManager.addDelegate(this)
        primaryButton.tapHandler = {
            if (viewState == LocationViewState.INITIAL_DESCRIPTION) {
                GeolocationManager.refresh(context)
                setViewState(LocationViewState.CONFIRMING_LOCATION)
            } else if (viewState == LocationViewState.ENABLE_LOCATION_SETTINGS || viewState == LocationViewState.LOCATION_UNCONFIRMED || viewState == LocationViewState.ENABLE_PRECISE_LOCATION) {
                // Registered before leaving for settings so onRouteComplete runs when the user
                // comes back.
                AppDelegate.addDelegate(this)
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
        }

        secondaryButton.tapHandler = {
            if (visitEnabled) {
                // A fixed address is used when no last domain is stored.
                context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(UserPreferences.getStringPref(StringPreferenceKey.LAST_DOMAIN) ?: "https://www.sportsbook.example")))
            }
        }
    }

}
