/*
 * Hosts the app's single web container activity: it routes launch intents and deep links into the
 * container and passes permission and activity results back to callers that registered through the
 * companion object. The companion keeps the newest instance plus callback maps keyed by request
 * code, so static code can start permission requests or activities without holding a reference.
 * onCreate measures insets, styles the status bar and reads the WebView version before
 * super.onCreate, then initialise wires cookies, push, user agent and content view. Lifecycle
 * callbacks notify registered IntentHandler delegates on the main dispatcher and disconnect or
 * reconnect the data dispatcher and request handler.
 */
package com.calbeza.sportsbook

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.provider.Settings
import android.view.Surface
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import backpress.BackPressHandler
import com.calbeza.cardstack.AppWebView
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.UserAgent
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.reporting.log
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.toPixels
import com.calbeza.gen6.util.CounterKey
import com.calbeza.gen6.util.CounterLogger
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.chromecastblockermodule.CastRouteCallback
import com.calbeza.geolocationmodule.GeolocationManager
import com.calbeza.googlepaymodule.GooglePayHolder
import com.calbeza.mainmodule.ModuleShutdown
import com.calbeza.mainmodule.NetworkConnectivityMonitor
import com.calbeza.pushnotificationslib.PushManager
import com.calbeza.twiliomodule.TwilioBridge
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.security.ProviderInstaller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.theme.ThemeColors
import java.net.URI
import java.net.URLDecoder

/**
 * Acts as its own Delegates registry by forwarding add, remove and the delegates list to
 * delegateManager, so the companion's static add and remove calls reach the live activity.
 */
class AppDelegate : AppCompatActivity(), Delegates<IntentHandler> {

    /**
     * Lifecycle handlers copy this list with toList before launching, so delegates added or
     * removed during a dispatch do not change the pass already running.
     */
    private val delegateManager = DelegateList<IntentHandler>()

    /**
     * Lazy with this activity as context, so it can first be created inside updateInsets, which
     * onCreate calls before super.onCreate.
     */
    private val webViewHolder by lazy { SplashView(this) }

    companion object Companion {
        fun addDelegate(delegate: IntentHandler) { Instance.addDelegate(delegate) }
        fun removeDelegate(delegate: IntentHandler) { Instance.removeDelegate(delegate) }

        /**
         * Only NOTIFICATIONS opens anything; every other area is ignored without a log.
         */
        fun openNotificationSettingsForArea(area: NotificationType) {
            when (area) {
                NotificationType.NOTIFICATIONS -> Instance.openNotificationSettings()
                else -> {}
            }
        }

        /**
         * An unknown type is traced and returns before a callback is stored, so that callback is
         * never invoked. Otherwise the callback replaces any pending one for the same type.code,
         * and onRequestPermissionsResult later calls it and removes it. The context is cast to
         * Activity, so a non-activity context throws.
         */
        fun requestPermissions(context: Context, type: PermissionType, callback: (IntArray) -> Unit) {
            val permissions = PermissionRegistry.permissionsByType[type] ?: run {
                ErrorReporter.trace("Unknown permission type $type requested")
                return
            }

            permissionCallbacks[type.code] = callback

            ActivityCompat.requestPermissions(context as Activity, permissions, type.code)
        }

        /**
         * The resolution result comes back through onActivityResult with type.code; for
         * GEOLOCATION that code decides between GeolocationManager.getInstance and denied.
         */
        fun resolvePermission(resolvable: ResolvableApiException, context: Context, type: PermissionType) {
            resolvable.startResolutionForResult(context as Activity, type.code)
        }

        /**
         * Goes through Instance, so an AppDelegate must already have been constructed, or the
         * lateinit read throws. onActivityResult matches the callback by type.code.
         */
        fun startActivityForResult(type: ActivityRequestCode, intent: Intent, callback: (Intent?) -> Unit) {
            intentCallbacks[type.code] = callback

            Instance.startActivityForResult(intent, type.code)
        }

        /**
         * Assigned in init and again in onCreate, so the most recently created activity receives
         * all companion calls.
         */
        private lateinit var Instance: AppDelegate

        /**
         * Each map holds at most one pending callback per request code; a second request with the
         * same code overwrites the first.
         */
        private val intentCallbacks by lazy { mutableMapOf<Int, (Intent?) -> Unit>() }
        private val permissionCallbacks by lazy { mutableMapOf<Int, (IntArray) -> Unit>() }
    }

    override fun addDelegate(delegate: IntentHandler) {
        delegateManager.addDelegate(delegate)
    }

    override val delegates get() = delegateManager.delegates

    override fun removeDelegate(delegate: IntentHandler) {
        delegateManager.removeDelegate(delegate)
    }

    init {
        // Assigned at construction, so companion calls work even before onCreate runs.
        Instance = this
    }

    // ── URI opening ───────────────────────────────────────────────────────────

    private fun openUri(uri: Uri) {
        // Until the sports configuration is parsed, the open is retried every 2.5 s with no retry limit.
        if (!DataRegistry.sportsConfig.parsed) {
            // Retries the whole call, including this check, until the sports configuration reports
            // it is parsed.
            after(2.5f) {
                openUri(uri)
            }
            return
        }

        // A URI with no host is treated as an in-app link built from its fragment. A missing
        // fragment becomes an empty string.
        if (uri.host == null) {
            webViewHolder.navigateToLink(uri.fragment ?: "")
            return
        }

        val loader = HTTPLoader()
        loader.load(uri.toString(), HttpRequest())

        // Reacts to the loaded response. Its URL, not the original URI, decides whether the app
        // navigates internally or opens in the web container.
        loader.onResponse = onResponse@{ _, response ->
            val url = response.url

            // A response URL without "www" goes to Navigator after 0.5 s, and the cookie handling
            // below is skipped.
            if (!url.toString().contains("www")) {
                after(0.5f) {
                    Navigator.navigateTo(url.toString())
                }
                return@onResponse
            }

            // A stored "flslnk" link in the "session" cookie takes priority over the URI fragment.
            val link = CookieRepository
                .getInstance()
                .getCookieValue("session", "flslnk")
            val escapedUrl = if (link != null) {
                URLDecoder.decode(link, "UTF-8")
            } else {
                ""
            }

            // The link is cleared before navigating, so it is used only once; the later call falls
            // back to the fragment.
            if (escapedUrl != "") {
                CookieRepository
                    .getInstance()
                    .setCookieValue("session", "flslnk", "")
                webViewHolder.navigateToUrl(escapedUrl!!)
            } else {
                webViewHolder.navigateToUrl(uri.fragment)
            }

            // Without a "bs" cookie the handler stops here, after navigation has already happened.
            val activationCode = CookieRepository
                .getInstance()
                .getCookieValue("bs") ?: return@onResponse

            val bcode = URLDecoder.decode(activationCode, "UTF-8")

            // After 2.5 s the decoded value is written back under "bs", the container state is
            // refreshed and any open data source is dismissed.
            after(2.5f) {
                CookieRepository.getInstance().setCookieValue("bs", "", bcode)
                webViewHolder.refreshState()

                DataRegistry.dataSource?.dismiss()
            }
        }
    }

    private fun openDeepLink(uri: URI) {
        val url = uri.toString()
        // Only URLs containing "www" whose query lacks "instantbet" (both checks case-insensitive)
        // take the cookie route. Everything else, including a "www" URL with an instantbet query,
        // goes straight to Navigator.
        if (url.contains("www", ignoreCase = true) &&
            uri.query?.contains("instantbet", ignoreCase = true) != true
        ) {
            val link = CookieRepository
                .getInstance()
                .getCookieValue("session", "flslnk")
            // Empty or missing link falls back to the fragment; a present link is cleared first so
            // it is consumed once.
            if (link.isNullOrEmpty()) {
                webViewHolder.navigateToUrl(uri.fragment)
            } else {
                CookieRepository
                    .getInstance()
                    .setCookieValue("session", "flslnk", "")
                webViewHolder.navigateToUrl(URLDecoder.decode(link, "utf-8"))
            }

            val betCookie = CookieRepository
                .getInstance()
                .getCookieValue("bs")
            // Unlike openUri, this path refreshes state without dismissing the data source.
            if (!betCookie.isNullOrEmpty()) {
                val betString = URLDecoder.decode(betCookie, "utf-8")
                after(2.5f) {
                    CookieRepository.getInstance().setCookieValue("bs", "", betString)
                    webViewHolder.refreshState()
                }
            }
            return
        }
        Navigator.navigateTo(url)
    }

    // ── Intent handling ───────────────────────────────────────────────────────

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent is ignored entirely, and delegates are not told about it either.
        if (intent == null) return

        // The activity's own routing runs synchronously; delegates get the same intent afterwards
        // on the main dispatcher, using a snapshot of the list.
        handleIntent(intent)
        val delegates = this.delegates.toList()
        CoroutineScope(Dispatchers.Main).launch {
            delegates.forEach {
                it.handleIntent(intent)
            }
        }
    }

    private fun handleIntent(intent: Intent) {
        // Parses with the flag false. Only non-NORMAL launch types are opened; a NORMAL launch
        // with a link does nothing here.
        val route = DeepLinkParser.parse(intent, false)
        route.link?.let {
            val normalised = PushManager.formatLink(it)
            if (route.type != LaunchType.NORMAL) openWithPlatformId(normalised)
        }
    }

    private fun openWithPlatformId(link: String) {
        // Appends the platform id. For example, "a?b=1" becomes "a?b=1&platformid=P" and "a"
        // becomes "a?platformid=P", while "a#x" (a fragment but no query) is left unchanged.
        val withId = if (link.contains("?")) "$link&platformid=${DataRegistry.user.platformId}"
        else if (!link.contains("#")) "$link?platformid=${DataRegistry.user.platformId}"
        else link
        // Replaces the [DOMAIN_EXTRA] token with the configured host after every "www" in it
        // becomes "extra". A null host gives an empty replacement.
        val resolved = withId.replace(
            "[DOMAIN_EXTRA]",
            (DataRegistry.config.domain.host ?: "").replace("www", "extra")
        )
        // Hands the result to openUri, which may wait for the sports configuration before acting.
        Uri.parse(resolved)?.let { openUri(it) }
    }

    // ── Permission results ────────────────────────────────────────────────────

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Each callback runs once with the grant results and is then removed. A result with no
        // registered callback is only logged.
        permissionCallbacks[requestCode]?.let {
            it(grantResults)
            permissionCallbacks.remove(requestCode)
        } ?: InfoReporter.log(LogGroup.GENERAL_ENTRY, "No callback for permissions request $requestCode")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A geolocation resolution result goes to GeolocationManager, getInstance on RESULT_OK and
        // denied otherwise. Any callback under the same code still runs below.
        if (requestCode == PermissionType.GEOLOCATION.code) {
            if (resultCode == RESULT_OK) GeolocationManager.getInstance()
            else GeolocationManager.denied()
        } else if (requestCode != PermissionType.PLAY_SERVICES.code) {
            if (requestCode == 9196) {
                GooglePayHolder.manager.onActivityResult(resultCode, data)
            } else if (requestCode == 2001) {
                var handled = false
                if (data != null) {
                    AppWebView.FileChooserChromeClient.getFilePathCallback()?.let { cb ->
                        data.data?.let { uri ->
                            cb.onReceiveValue(arrayOf(uri))
                            handled = true
                        }
                    }
                }
                if (!handled) AppWebView.FileChooserChromeClient.getFilePathCallback()?.onReceiveValue(null)
            }
        }

        intentCallbacks[requestCode]?.let {
            it(data)
            // Removal is deferred through the validator instead of done inline, so the entry stays
            // in the map until that queued work runs.
            DataRegistry.validator.invokeLater { intentCallbacks.remove(requestCode) }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    // ── Config / insets ───────────────────────────────────────────────────────

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The container sees the new configuration before super and before the split-screen flags
        // are recomputed.
        webViewHolder.onConfigurationChange(newConfig)
        super.onConfigurationChanged(newConfig)

        // Split-screen state is read from the configuration's string form. inSplitPrimary is true
        // only when neither split marker is present.
        inSplitSecondary = newConfig.toString().contains("split-screen-secondary")
        inSplitPrimary   = !newConfig.toString().contains("split-screen-primary") && !inSplitSecondary

        // In multi-window on N and later, the layout listener recomputes metrics on each global
        // layout. Otherwise the listener is removed and insets are measured once after 0.1 s, then
        // observers are notified.
        if (SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode)
            webViewHolder.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        else {
            webViewHolder.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            after(0.1f) {
                updateInsets()
                App.notifyObservers()
            }
        }
    }

    private var inSplitSecondary = false
    private var inSplitPrimary   = false

    /**
     * A single listener instance is kept so that removeOnGlobalLayoutListener removes the same
     * object that was added.
     */
    private val layoutListener = OnGlobalLayoutListener { setupLayoutListener() }

    /**
     * Cached user agent, built on first use. chromeVersion must be set first, which onCreate does
     * before initialise installs the provider.
     */
    private var userAgent    = ""
    private var chromeVersion = ""

    // ── User Agent ────────────────────────────────────────────────────────────

    private fun resolveChromeVersion(): String {
        val chromeUA = try {
            // Creates a throwaway WebView only to read its default UA. Failure returns "unknown",
            // while the parse failures below return an empty string.
            WebView(this).settings.userAgentString.lowercase()
        } catch (ex: Exception) {
            InfoReporter.log(LogGroup.GENERAL_ENTRY, "Failed to get chrome version from webview")
            return "unknown"
        }

        if (chromeUA.isEmpty()) {
            ErrorReporter.trace("Failed to parse chrome version from UA -> UA doesn't exist on webview")
            return ""
        }

        // A UA with exactly one "chrome/" token splits into two pieces. The version is the text of
        // the second piece up to its first space, so "chrome/x.y mobile" yields "x.y". No token,
        // or a repeated token, is traced as a failure.
        val chromeUASplit = chromeUA.split("chrome/")

        if (chromeUASplit.size != 2) {
            ErrorReporter.trace("Failed to parse chrome version from UA -> UA split size != 2", "Split size: ${chromeUASplit.size}, UA: $chromeUA")
            return ""
        }

        val parsedVersion = chromeUASplit[1].split(" ")[0]

        if (parsedVersion.isEmpty()) {
            ErrorReporter.trace("Failed to parse chrome version from UA -> Parsed version Empty", "UA: $chromeUA")
            return ""
        }

        return parsedVersion
    }


    private fun buildUserAgent(): String {
        // Built once. Later calls return the cached string even if chromeVersion changes.
        if (userAgent.length == 0) {
            val device = when (App.detectDeviceType()) {
                DeviceType.PHONE -> "Phone"
                DeviceType.TABLET -> "Tablet"
                DeviceType.UNKNOWN -> "Unknown"
            }
            // Keeps only the text before the first hyphen of the build string.
            val versionName = "8.0.2.331-us".split("-")[0]
            // Compares two constant strings, so the suffix is always a space followed by the
            // uppercased region tag.
            val versionSuffix =
                if ("us" == "row") ""
                else " ${"us".uppercase()}"

            userAgent =
                "Mozilla (Linux; Android ${Build.VERSION.RELEASE} $device; " +
                "CPU ${Build.MODEL} OS ${Build.VERSION.RELEASE} like Gecko) " +
                "Chrome/$chromeVersion Gen6$versionSuffix exampleapp/$versionName"
        }

        return userAgent
    }

    // ── Initialise ────────────────────────────────────────────────────────────

    private fun initialise() {
        // Cookies, connectivity monitoring, push and cast routing start before the content view is
        // set and before the launch intent is handled.
        CookieRepository.instance.init(this)
        NetworkConnectivityMonitor.startMonitoring(this)
        PushManager.initialize(this)
        CastRouteCallback.start(this)

        // Installed as a lambda so the user agent is only built when a consumer first asks for it.
        UserAgent.provider = { buildUserAgent() }

        // ErrorReporter gets the user agent through the validator once the container is attached.
        // The attach listener removes itself, so it fires once.
        if (webViewHolder.isAttachedToWindow) DataRegistry.validator.invokeLater { ErrorReporter.userAgent = buildUserAgent() }
        else webViewHolder.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(v: View) {}

            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                DataRegistry.validator.invokeLater { ErrorReporter.userAgent = buildUserAgent() }
            }
        })

        UserAgent.debugProvider = { "8.0.2.331-us" }

        // Attaches the container, which also lets the deferred attach listeners in updateInsets
        // run.
        setContentView(webViewHolder)
        // The launch intent goes through the same routing as onNewIntent, but delegates are not
        // notified here.
        handleIntent(intent)

        App.currentActivity = this

        // Launching already in multi-window is treated as the secondary pane, and layout-driven
        // metrics start at once.
        if (SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode) {
            inSplitSecondary = true
            inSplitPrimary = false
            webViewHolder.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        }
    }

    private fun updateInsets() {
        // Real display size, including system bars, from the API that matches the SDK level.
        val pt = Point()

        if (SDK_INT >= Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            display?.getRealSize(pt)
        } else {
            @Suppress("DEPRECATION")
            (getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getRealSize(pt)
        }

        val result: Int
        val hasNavigationBar: Boolean

        val resId = resources.getIdentifier("config_showNavigationBar", "bool", "android")
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        // Uses the platform flag for whether a navigation bar is shown; the bar height resource is
        // looked up either way.
        hasNavigationBar = (resId > 0 && resources.getBoolean(resId))

        if (hasNavigationBar) {
            result = resources.getDimensionPixelSize(id)
        } else {
            // Without the config flag, a navigation bar is present when the usable height differs from the real one
            val rtPt = Point()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getSize(rtPt)
            // For example, a real height of 2400 and a usable height of 2280 differ, so the
            // navigation bar height is used. Equal heights give 0.
            result = if (rtPt.y == pt.y) 0 else resources.getDimensionPixelSize(id)
        }

        // The reported height excludes the navigation bar.
        pt.y -= result

        // Density converts the top inset from pixels. For example, a top inset of 96 px at density
        // 3 gives a popup offset of 50 + 32 = 82.
        val scale = Resources.getSystem().displayMetrics.density
        ValidatedLayout.setDensityFromSystem()

        // On R and later, system bar insets are read ignoring visibility. If the container is not
        // attached yet, the work waits for a one-shot attach listener and the method returns
        // early.
        if (SDK_INT >= Build.VERSION_CODES.R) {
            if (!webViewHolder.isAttachedToWindow) {
                webViewHolder.addOnAttachStateChangeListener(
                    object : View.OnAttachStateChangeListener {
                        override fun onViewDetachedFromWindow(v: View) {}
                        override fun onViewAttachedToWindow(v: View) {
                            v.removeOnAttachStateChangeListener(this)
                            val insets = v.rootWindowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
                            App.updateDisplayMetrics(
                                pt.x, pt.y,
                                insets.top.toFloat(), insets.bottom.toFloat(), insets.left.toFloat(), insets.right.toFloat()
                            )
                            PopupManager.offsetX = 50f + insets.top / scale
                        }
                    }
                )
                return
            }
            val insets = webViewHolder.rootWindowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            App.updateDisplayMetrics(
                pt.x, pt.y,
                insets.top.toFloat(), insets.bottom.toFloat(), insets.left.toFloat(), insets.right.toFloat()
            )
            PopupManager.offsetX = 50f + insets.top / scale
        } else if (SDK_INT < Build.VERSION_CODES.M) {
            val idTop = resources.getIdentifier("status_bar_height", "dimen", "android")
            val statusBarHeight = if (idTop > 0) resources.getDimensionPixelSize(idTop) else 0
            @Suppress("DEPRECATION")
            val display = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            when (display.rotation) {
                Surface.ROTATION_0, Surface.ROTATION_180 ->
                    App.updateDisplayMetrics(pt.x, pt.y, statusBarHeight.toFloat(), result.toFloat(), 0f, 0f)
                Surface.ROTATION_90  ->
                    App.updateDisplayMetrics(pt.x, pt.y, statusBarHeight.toFloat(), 0f, result.toFloat(), 0f)
                Surface.ROTATION_270 ->
                    App.updateDisplayMetrics(pt.x, pt.y, statusBarHeight.toFloat(), 0f, 0f, result.toFloat())
            }
            PopupManager.offsetX = 50f + statusBarHeight / scale
        } else {
            // From M up to Q, stable insets are used, deferred in the same way until the container
            // is attached.
            if (!webViewHolder.isAttachedToWindow) {
                webViewHolder.addOnAttachStateChangeListener(
                    object : View.OnAttachStateChangeListener {
                        override fun onViewDetachedFromWindow(v: View) {}
                        override fun onViewAttachedToWindow(v: View) {
                            v.removeOnAttachStateChangeListener(this)
                            @Suppress("DEPRECATION")
                            App.updateDisplayMetrics(
                                pt.x, pt.y,
                                v.rootWindowInsets.stableInsetTop.toFloat(),
                                v.rootWindowInsets.stableInsetBottom.toFloat(),
                                v.rootWindowInsets.stableInsetLeft.toFloat(),
                                v.rootWindowInsets.stableInsetRight.toFloat()
                            )
                            @Suppress("DEPRECATION")
                            PopupManager.offsetX = 50f + v.rootWindowInsets.stableInsetTop / scale
                        }
                    }
                )
                return
            }
            @Suppress("DEPRECATION")
            App.updateDisplayMetrics(
                pt.x, pt.y,
                webViewHolder.rootWindowInsets.stableInsetTop.toFloat(),
                webViewHolder.rootWindowInsets.stableInsetBottom.toFloat(),
                webViewHolder.rootWindowInsets.stableInsetLeft.toFloat(),
                webViewHolder.rootWindowInsets.stableInsetRight.toFloat()
            )
            @Suppress("DEPRECATION")
            PopupManager.offsetX = 50f + webViewHolder.rootWindowInsets.stableInsetTop / scale
        }
    }

    private fun setupLayoutListener() {
        // Runs 0.1 s after each global layout so the decor view has settled, then pushes metrics
        // and notifies observers.
        after(0.1f) {
            // The condition reduces to either split flag being set, in which case the left inset,
            // converted to pixels, is taken off the decor height.
            val decorHeight =
                if (inSplitSecondary || (inSplitPrimary && !inSplitSecondary))
                    window.decorView.height - ValidatedLayout.toPixels(App.leftInset).toInt()
                else
                    window.decorView.height

            App.updateDisplayMetrics(
                window.decorView.width,
                decorHeight,
                ValidatedLayout.toPixels(App.topInset),
                ValidatedLayout.toPixels(App.leftInset),
                ValidatedLayout.toPixels(App.bottomInset),
                ValidatedLayout.toPixels(App.rightInset)
            )
            App.notifyObservers()
        }
    }

    private fun configureStatusBar() {
        supportActionBar?.hide()

        // On API 30 and later, content is drawn behind the system bars through the window; older
        // levels use the layout-fullscreen flag instead.
        if (SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // The app draws the system bar backgrounds itself and makes the status bar transparent so
        // content shows through.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ThemeColors.transparent.argb
    }

    // ── Notification settings ─────────────────────────────────────────────────

    private fun openNotificationSettings() {
        // From O onwards, the public settings action is used with the package extra. Older levels
        // send the same action string with package and uid extras.
        if (SDK_INT > Build.VERSION_CODES.N_MR1) {
            startActivity(
                Intent().apply {
                    action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                }.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            )
        } else {
            startActivity(
                Intent().apply {
                    action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    putExtra("app_package", packageName)
                    putExtra("app_uid", applicationInfo.uid)
                }
            )
        }
    }

    // ── Activity lifecycle ────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // Instance is reassigned here as well as in init, so the companion targets this activity.
        log("App Version 8.0.2.331-us")
        Instance = this
        ErrorReporter.version = "8.0.2.331-us"

        // Insets and status bar setup run before super.onCreate.
        updateInsets()
        configureStatusBar()

        // Reads the WebView package's versionName. If the lookup throws, the version is parsed
        // from a WebView UA instead; a null context or name gives an empty string with no
        // fallback.
        try {
            chromeVersion = App.applicationContext
                ?.packageManager
                ?.getPackageInfo("com.google.android.webview", 0)?.versionName ?: ""
        } catch (ex: Exception) {
            chromeVersion = resolveChromeVersion()
            InfoReporter.log(LogGroup.GENERAL_ENTRY, "Failed to resolve Chrome from package manager, fallback: $chromeVersion")
        }

        super.onCreate(savedInstanceState)

        App.updateDarkMode(resources.configuration.uiMode)

        try {
            // A repairable failure shows the Play services error dialog under the PLAY_SERVICES
            // code, which onActivityResult only passes to the callback map. An unavailable
            // provider is just logged.
            ProviderInstaller.installIfNeeded(this)
        } catch (ex: GooglePlayServicesRepairableException) {
            val availability = GoogleApiAvailability.getInstance()
            availability.showErrorDialogFragment(
                this,
                availability.isGooglePlayServicesAvailable(this, 0),
                PermissionType.PLAY_SERVICES.code
            )
        } catch (ex: GooglePlayServicesNotAvailableException) {
            InfoReporter.log(LogGroup.GENERAL_ENTRY, "Google Play services unavailable")
        }

        App.initAppsFlyer()

        // Runs last, after super.onCreate and the provider check, so the content view and launch
        // routing come after window setup.
        initialise()
    }

    override fun onRestart() {
        InfoReporter.log(LogGroup.USER_ACTION_ENTRY, "App entered foreground")

        // Delegates receive onRouteComplete each time the activity restarts, before the reconnect.
        val delegates = this.delegates.toList()
        CoroutineScope(Dispatchers.Main).launch {
            delegates.forEach {
                it.onRouteComplete()
            }
        }

        // Reconnects and counts the foreground event only after onStop has run, then clears the
        // flag so each stop is matched once.
        if (stopped) {
            stopped = false

            UserPreferences.flushAdditionalPreferences()
            DataRegistry.dispatcher.reconnect()
            DataRegistry.requestHandler.reconnect()

            CounterLogger.increment(CounterKey.Foregrounded)
        }
        super.onRestart()
    }

    override fun onStop() {
        InfoReporter.log(LogGroup.USER_ACTION_ENTRY, "App entered background")

        // Delegates receive onLaunchReady when the activity goes to the background.
        val delegates = this.delegates.toList()
        CoroutineScope(Dispatchers.Main).launch {
            delegates.forEach {
                it.onLaunchReady()
            }
        }

        stopped = true

        UserPreferences.flushAdditionalPreferences()
        // Disconnects both channels while stopped; onRestart reconnects them.
        DataRegistry.dispatcher.disconnect()
        DataRegistry.requestHandler.disconnect()

        CounterLogger.increment(CounterKey.Backgrounded)
        super.onStop()
    }

    /**
     * Set by onStop and cleared by onRestart, so reconnects pair with disconnects.
     */
    private var stopped = false

    override fun onBackPressed() {
        // Back handling is left entirely to BackPressHandler; super is not called.
        BackPressHandler.handleBackPress(this)
    }

    override fun onDestroy() {
        // Disconnects again because destruction can happen without a matching restart.
        DataRegistry.dispatcher.disconnect()
        DataRegistry.requestHandler.disconnect()

        NetworkConnectivityMonitor.stopMonitoring()

        UserPreferences.flushAdditionalPreferences()

        // Deletes the whole cache directory, including the directory itself.
        cacheDir.deleteRecursively()

        CastRouteCallback.stop()

        CounterLogger.increment(CounterKey.Terminated)

        ModuleShutdown.shutdown()

        TwilioBridge.instance

        // Clears the shared activity reference last, before super.onDestroy.
        App.currentActivity = null

        super.onDestroy()
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration?) {
        // Recomputes the split flags the same way onConfigurationChanged does, then attaches or
        // detaches the layout listener to match the new mode.
        inSplitSecondary = newConfig.toString().contains("split-screen-secondary")
        inSplitPrimary   = !newConfig.toString().contains("split-screen-primary") && !inSplitSecondary

        when (isInMultiWindowMode) {
            true -> webViewHolder.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            else -> {
                webViewHolder.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                after(0.1f) {
                    updateInsets()
                    App.notifyObservers()
                }
            }
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
    }
}
