/*
 * Singleton that turns the device's location into a service domain for the app and reports each
 * step to registered LocationCallbacks. refresh runs setup, which registers for sports-config
 * parsing, checks location permissions and starts a Google or platform location provider. The
 * provider calls back into onLocationFound, which stores the country and region codes; a change of
 * country triggers requestAppConfig. That fetches a JSON config, or uses the bundled fallback on a
 * network error, then picks a URL by state, then country, then default. applyConfigUrl may switch
 * DataRegistry.config.domain, and delegate notification waits in pendingRedirect until
 * onConfigParsed if the sports config is not ready.
 */
package com.calbeza.geolocationmodule

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import appconfig.AppConfigFallback
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.SportsConfig
import com.calbeza.gen6.data.SportsConfigDelegate
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.sportsbook.PermissionType
import com.calbeza.sportsbook.locale.geolocationmodule.GeolocationModuleLocale
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URI

/**
 * The constructor is private, so the companion's single instance is the only one, and all shared
 * state lives on it.
 */
class GeolocationManager private constructor(): SportsConfigDelegate, LocationDelegate, Delegates<LocationCallbacks> {
    companion object {
        /**
         * Created eagerly when the class loads; every companion function forwards to this object.
         */
        private val instance = GeolocationManager()

        fun getInstance(): GeolocationManager = instance

        fun addDelegate(delegate: LocationCallbacks) {
            instance.addDelegate(delegate)
        }

        fun removeDelegate(delegate: LocationCallbacks) {
            instance.removeDelegate(delegate)
        }

        /**
         * Both codes read as empty strings until a location has been found.
         */
        val countryCode: String
            get() = instance.countryCode

        val regionCode: String
            get() = instance.regionCode

        /** Only checks: both location permissions granted. The request is made by refresh (setup). */
        fun checkLocationPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        /**
         * Safe to call repeatedly, because setup removes its sports-config registration before
         * adding it again.
         */
        fun refresh(context: Context) {
            instance.setup(context)
        }

        fun notifyLocationStarted() {
            instance.onLocationStarted()
        }

        /**
         * Clears permissionRequested through onLocationUnavailable, so a later refresh can start a
         * provider again.
         */
        fun denied() {
            instance.onLocationUnavailable()
        }

        fun refreshFromContext(context: Context) {
            instance.onContextChanged(context)
        }

        /**
         * Checks if geolocation is enabled: the Location Setting is set to any mode
         * other than off and the application has both the ACCESS_FINE_LOCATION and
         * the ACCESS_COARSE_LOCATION permission.
         *
         * @param context Context - can be the Activity, Application, etc.
         *
         * @return Boolean - true if geolocation is enabled, otherwise false.
         */
        fun isLocationEnabled(context: Context): Boolean {
            val appPermissionAccessFineLocation = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION)
            val appPermissionAccessCoarseLocation = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION)

            // Reading LOCATION_MODE can throw SettingNotFoundException; in that case the method
            // falls through and returns false even when both permissions are granted.
            try {
                val locationMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)

                return (appPermissionAccessFineLocation == PackageManager.PERMISSION_GRANTED
                        && appPermissionAccessCoarseLocation == PackageManager.PERMISSION_GRANTED
                        && locationMode != Settings.Secure.LOCATION_MODE_OFF)
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
            }

            return false
        }
    }

    /**
     * Overwritten only when the matched country entry in the app config has a page; otherwise it
     * keeps its last value.
     */
    var page: String = ""
    private var regionCode: String = ""
    private var countryCode: String = ""
    /**
     * Stops a second provider from being started while one is pending; onLocationStarted and
     * onLocationUnavailable reset it.
     */
    private var permissionRequested: Boolean = false
    /**
     * Set only by onLocationError, and nothing in this class resets it.
     */
    private var locationRestricted: Boolean = false

    val isLocationRestricted: Boolean
        get() = locationRestricted

    /**
     * Backed by delegateHolder's list. addDelegate appends to it directly, while removeDelegate
     * goes through the holder.
     */
    override val delegates: ArrayList<LocationCallbacks>
        get() = delegateHolder.delegates

    private val delegateHolder: DelegateList<LocationCallbacks> = DelegateList()

    /**
     * True when a redirect was chosen before the sports config was parsed; onConfigParsed consumes
     * it.
     */
    private var pendingRedirect: Boolean = false
    /**
     * Holds the country code that was current when the app config was last decoded.
     */
    var lastCountry: String = ""

    private val httpClient: HTTPLoader by lazy {
        HTTPLoader()
    }

    /**
     *
     * @param context Context
     */
    private fun setup(context: Context) {
        // Removing first keeps repeated setup calls from registering this object twice.
        DataRegistry.sportsConfig.removeDelegate(this)
        DataRegistry.sportsConfig.addDelegate(this)

        // With no location yet, a provider is started. If either code is known, the app config is
        // fetched again for the current codes.
        if (countryCode.isEmpty() && regionCode.isEmpty()) {
            if (permissionRequested) return
            // When a permission is missing, the private check launches an asynchronous request and
            // returns false, so setup stops and waits for a later refresh.
            if (!checkLocationPermission(context)) return

            permissionRequested = true

            val locationProvider: AbstractLocationProvider

            // Uses the Play-services provider when available, otherwise AndroidLocationSource;
            // both are registered with AppDelegate before start.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                locationProvider = GoogleLocationProvider(context, this)
                AppDelegate.addDelegate(locationProvider)
            } else {
                locationProvider = AndroidLocationSource(context, this)
                AppDelegate.addDelegate(locationProvider)
            }

            locationProvider.start()
            return
        }

        requestAppConfig()
    }

    /**
     *
     * @param context Context
     * @return Boolean
     */
    private fun checkLocationPermission(context: Context): Boolean {
        // Same test as the companion version, but it also requests missing permissions; the
        // returned value reflects only the state before that request.
        val fineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)

        return if (fineLocation != PackageManager.PERMISSION_GRANTED || coarseLocation != PackageManager.PERMISSION_GRANTED) {
            AppDelegate.requestPermissions(context, PermissionType.GEOLOCATION) {
                // Results are read as index 0 for fine and index 1 for coarse location; an array
                // with fewer than two entries is ignored.
                if (it.size < 2) return@requestPermissions

                val fineLocationGranted = it[0] == PackageManager.PERMISSION_GRANTED
                val coarseLocationGranted = it[1] == PackageManager.PERMISSION_GRANTED

                // Both granted notifies onCancelled, neither granted notifies onStarted, and a
                // mixed result asks once more through requestPermissions.
                if(fineLocationGranted && coarseLocationGranted) {
                    for (delegate in delegates) {
                        delegate.onCancelled()
                    }
                } else if (!fineLocationGranted && !coarseLocationGranted) {
                    for (delegate in delegates) {
                        delegate.onStarted()
                    }
                } else {
                    // only one of the two permissions was granted, so ask again
                    DataRegistry.validator.invokeLater {
                        requestPermissions(context)
                    }
                }
            }
            false
        } else {
            true
        }
    }

    /**
     *
     * @param context Context
     */
    private fun requestPermissions(context: Context) {
        // In this second request, any result other than both permissions granted notifies
        // onStopped, so a mixed grant does not ask a third time.
        AppDelegate.requestPermissions(context, PermissionType.GEOLOCATION) {
            if (it.size < 2) return@requestPermissions

            val fineLocationGranted = it[0] == PackageManager.PERMISSION_GRANTED
            val coarseLocationGranted = it[1] == PackageManager.PERMISSION_GRANTED

            if(fineLocationGranted && coarseLocationGranted) {
                for (delegate in delegates) {
                    delegate.onCancelled()
                }
            } else {
                for (delegate in delegates) {
                    delegate.onStopped()
                }
            }
        }
    }

    /**
     *
     * @param context Context
     */
    private fun onContextChanged(context: Context) {
        // Walks by index from the end, so a delegate that removes itself during the callback does
        // not shift the ones not yet visited.
        for (i in delegates.size - 1 downTo 0) {
            delegates[i].onResumed()
        }
    }

    /**
     * Switches the domain to the received geolocation url and notifies the delegates.
     */
    private fun applyConfigUrl(url: String, force: Boolean) {
        val parsedUri = Uri.parse(url)

        InfoReporter.log(LogGroup.GEOLOCATION_ENTRY, "Received geolocation -> $url")

        val serviceDomain = DataRegistry.config.domain.path
        // The path of the current domain is appended to the received URL with a trailing slash,
        // giving the candidate app domain.
        val appDomainUrl = URI("$parsedUri/$serviceDomain/").normalize().toURL()

        var goLiveUrl = URI("${DataRegistry.config.domain}/").normalize().toString()
        // Switches only when the candidate differs from the current domain and either no domain
        // was stored or the config's force flag is set.
        var forceRefresh = goLiveUrl != appDomainUrl.toString() && (GeolocationModuleLocale.hasNoLastDomain || force)

        if (forceRefresh) {
            DataRegistry.config.domain = appDomainUrl
            // the chosen domain is the next run's stored domain (App starts on LAST_DOMAIN)
            UserPreferences.putStringPref(StringPreferenceKey.LAST_DOMAIN, appDomainUrl.toString())

            goLiveUrl = appDomainUrl.toString()
        }

        // A stored domain that is kept is confirmed at once. Otherwise, when the config provider is
        // not ready and this check fails, delegates are not notified yet. onConfigParsed delivers
        // onServicesDisabled later.
        val hasValidNests = DataRegistry.sportsConfig.parsed || !GeolocationModuleLocale.hasNoLastDomain || goLiveUrl.startsWith(parsedUri.toString())

        // the delegates are notified once the sports config has been parsed
        if (!hasValidNests) {
            pendingRedirect = true
            return
        }

        // Each delegate gets onServicesDisabled only if the domain was switched, then always gets
        // onTimeout, in reverse list order.
        for (i in delegates.size - 1 downTo 0) {
            val delegate = delegates[i]

            if (forceRefresh) {
                delegate.onServicesDisabled()
            }

            delegate.onTimeout()
        }
    }

    /**
     *
     * @param flashVars SportsConfig
     */
    override fun onConfigParsed(flashVars: SportsConfig) {
        // Only onServicesDisabled is delivered here, not onTimeout. Each call is posted separately
        // through invokeLater, and the flashVars argument is not read.
        if (pendingRedirect) {
            pendingRedirect = false

            for (i in delegates.size - 1 downTo 0) {
                val delegate = delegates[i]
                DataRegistry.validator.invokeLater {
                    delegate.onServicesDisabled()
                }
            }
        }
    }

    private fun requestAppConfig() {
        // Uses the stored code, already uppercased by onLocationFound.
        val currentCountryCode = countryCode

        // For an unsupported country, no request is made and every delegate gets
        // onPreciseServicesDisabled.
        if (!GeolocationModuleLocale.isCountrySupported(currentCountryCode)) {
            for (i in delegates.size - 1 downTo 0) {
                delegates[i].onPreciseServicesDisabled()
            }
            return
        }

        val request = HttpRequest().apply {
            method = HttpMethod.GET
        }

        val configUrl = GeolocationModuleLocale.configUrl
        // Keeps the text before the first hyphen of the literal and sends it as the v query
        // parameter.
        val bundleVersion = "8.0.2.331-us".split("-")[0]
        val finalUrl = "$configUrl?v=$bundleVersion"

        val localClient = HTTPLoader()
        localClient.load(finalUrl, request)
        localClient.onBytes = {
            handleAppConfig(it)
        }
        // Any load error is handled by parsing the bundled fallback data on the same path as a
        // response.
        localClient.onError = {

            handleAppConfig(AppConfigFallback.data)

        }
    }

    /**
     * If the response fails to decode, the bundled fallback is decoded instead; if that also
     * fails, the method returns without notifying any delegate.
     */
    private fun handleAppConfig(data: ByteArray) {
        val type = AppConfigResponseType().type
        var decoded: AppConfigResponse? = null

        try {
            decoded = Gson().fromJson(String(data, Charsets.UTF_8), type)
        } catch (e: Exception) {
            ErrorReporter.trace("Could not decode AppConfig API Response with: ${String(data, Charsets.UTF_8)}", e.message ?: "")

            try {
                decoded = Gson().fromJson(String(AppConfigFallback.data, Charsets.UTF_8), type)
            } catch(e: Exception) {
                ErrorReporter.trace("Could not decode AppConfig API Fallback response with: ${String(AppConfigFallback.data, Charsets.UTF_8)}", e.message ?: "")
                return
            }
        }

        decoded?.let {
            lastCountry = countryCode

            // Country and state maps are keyed by the stored uppercase codes; a missing map or
            // entry yields null.
            val appConfigUrl = it.countries?.get(countryCode)?.url
            val appConfigPage = it.countries?.get(countryCode)?.page

            appConfigPage?.let { page = it }

            val stateUrl = it.states?.get(regionCode)?.url

            // Priority is state URL, then country URL, then a restricted country, then the default
            // URL (never forced). For example, with country US and a states entry for the region,
            // the state URL wins even if the US entry also has a URL.
            when {
                stateUrl != null -> applyConfigUrl(stateUrl, it.force ?: false)
                appConfigUrl != null -> applyConfigUrl(appConfigUrl, it.force ?: false)
                it.countries?.get(countryCode)?.restricted == true -> {
                    for (i in delegates.size - 1 downTo 0) {
                        delegates[i].onPreciseServicesDisabled()
                    }
                }
                !it.default.isNullOrEmpty() -> {
                    applyConfigUrl(it.default ?: "", false)
                }
                else -> ErrorReporter.trace("Could not decode AppConfigResponse with: ${String(data, Charsets.UTF_8)}")
            }
        }
    }

    /**
     * Subclassing TypeToken captures the generic AppConfigResponse type for Gson.
     */
    private class AppConfigResponseType : TypeToken<AppConfigResponse>()

    override fun onLocationStarted() {
        /**
         * Allows a later setup to start a new provider.
         */
        permissionRequested = false

        for (delegate in delegates) {
            delegate.onCancelled()
        }
    }

    /**
     *
     * @param locationResult LocationResult2
     */
    override fun onLocationFound(locationResult: LocationResult) {
        val foundCountryCode = locationResult.countryCode
        val regionCode = locationResult.stateCode

        // Fires only when a region was already known and the new one differs; the first fix does
        // not notify here, and addDelegate covers listeners added later.
        if (regionCode != null && this.regionCode.isNotEmpty() && this.regionCode != regionCode) {
            for (delegate in delegates) {
                delegate.onStateChanged(regionCode)
            }
        }

        this.regionCode = regionCode?.uppercase() ?: ""

        // The config is fetched again only on a country change; a region change alone keeps the
        // current domain.
        if (countryCode != foundCountryCode) {
            countryCode = foundCountryCode.uppercase()
            requestAppConfig()
        }
    }

    override fun onLocationUnavailable() {
        for (delegate in delegates) {
            delegate.onStarted()
        }

        permissionRequested = false
    }

    /**
     * Unlike onLocationUnavailable, this leaves permissionRequested set, so setup will not start
     * another provider.
     */
    override fun onLocationError() {
        locationRestricted = true

        for (delegate in delegates) {
            delegate.onStarted()
        }
    }

    override fun addDelegate(delegate: LocationCallbacks) {
        // Duplicates are detected by identity and reported instead of added.
        for (it in delegates) {
            if (it === delegate) {
                ErrorReporter.trace("duplicate delegate added.", "$delegate")
                return
            }
        }

        delegates.add(delegate)

        if (regionCode.isNotEmpty()) {
            // Once a region is known, all delegates, not only the new one, receive onStateChanged
            // with it.
            for (it in delegates) {
                it.onStateChanged(regionCode)
            }
        }
    }

    override fun removeDelegate(delegate: LocationCallbacks) {
        delegateHolder.removeDelegate(delegate)
    }
}
