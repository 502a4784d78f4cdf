/*
 * Wraps a single LocationClient in one shared object that starts, backgrounds and stops
 * geolocation scans and passes their outcomes to a GeoComplyCallback. start builds the client
 * lazily from the application context and registers this object as its result listener and
 * provider check. It then copies the user id and reason from the params map onto the client and
 * starts a scan. Scan results arrive through the ResultListener overrides, which use the shared
 * params map and the GeoLocationScheduler singleton. stop cancels the response parser timer,
 * resets the scheduler, releases the scanner and clears the cached licence payload and location
 * code.
 */
package com.calbeza.geocomplymodule.geocomply

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.after
import com.calbeza.geocomplymodule.GeoComplyManager
import com.calbeza.geocomplymodule.GeoComplySession
import com.calbeza.geocomplymodule.geocode.GeoComplyCallback
import com.calbeza.geocomplymodule.geocode.GeoComplyResponseParser
import com.calbeza.geocomplymodule.geocode.GeoLocationScheduler
import com.calbeza.geocomplymodule.licence.LicenceManager
import com.calbeza.geocomplymodule.utils.GeoComplyUtils
import com.calbeza.sportsbook.App
import geolocation.client.BeaconException
import geolocation.client.ConcurrentScanException
import geolocation.client.ErrorCode
import geolocation.client.InternalException
import geolocation.client.LocationClient
import geolocation.client.LocationProviderCheck
import geolocation.client.LocationSource
import geolocation.client.MetadataRequest
import geolocation.client.PushRequest
import geolocation.client.ResultListener
import geolocation.client.ScanException
import geolocation.client.ValidationException

class GeoComplyController private constructor() : ResultListener, LocationProviderCheck {

    companion object {
        const val USER_ID_KEY: String = "userId"
        const val GEO_LOCATION_REASON_KEY: String = "geoLocationReason"
        const val USER_PHONE_NUMBER_KEY: String = "userPhoneNumber"

        /**
         * Created eagerly once; getInstance and getSharedInstance both return this object, so
         * every caller shares listener, params and client.
         */
        private val INSTANCE = GeoComplyController()
        fun getInstance(): GeoComplyController {
            return INSTANCE
        }

        fun getSharedInstance(): GeoComplyController {
            return INSTANCE
        }
    }

    /**
     * Assigned by start and read by the other methods for the user id and reason; while it is
     * null, those reads and writes do nothing.
     */
    var params: HashMap<String, String>? = null
    var listener: GeoComplyCallback? = null

    /**
     * Built on the first start that has a non-null application context and kept afterwards; every
     * use is guarded by a null check because construction can fail.
     */
    private var client: LocationClient? = null

    override fun onSuccess(raw_message: String?) {
        params?.put(
            USER_ID_KEY,
            DataRegistry.user.userId
        )
        listener?.onError(raw_message)
        GeoLocationScheduler.getInstance().reset()
    }

    override fun onError(errorCode: ErrorCode?, errorMessage: String?) {
        GeoLocationScheduler.getInstance().start(params)
        listener?.onResult(
            (errorCode?.code).toString(),
            errorCode?.message
        )
    }

    /**
     * Accepts any set of location sources, including a null or empty set.
     */
    override fun isProviderAllowed(providers: MutableSet<LocationSource?>?): Boolean {
        return true
    }

    fun sendLoginRequest(licenceString: String?) {
        // Built by string concatenation: userId 42 and licence abc give
        // {"userId":"42","reason":"Login","licenseString":"abc"}, and a null licence is written as
        // the text null.
        val requestJsonMessage = ("{" + """"$USER_ID_KEY":"""" + DataRegistry.user.userId
                + """","reason":"Login",""" + """"licenseString":"$licenceString"}""")
        GeoComplyManager.getInstance().handleStart(requestJsonMessage)
    }

    fun onEnterBackground() {
        // Does nothing unless a listener is registered.
        if (listener == null) {
            return
        }
        // Copies the user id and the current reason onto the client before the scan restarts, then
        // records Background as the reason in params for later reads.
        if (client != null) {
            synchronized(client!!) { client!!.sessionId = params?.get(USER_ID_KEY) }
        }
        if (client != null) {
            synchronized(client!!) { client!!.accountKey = params?.get(GEO_LOCATION_REASON_KEY) }
        }
        client?.startScan()
        params?.put(GEO_LOCATION_REASON_KEY, "Background")
    }

    fun start(params: HashMap<String, String>?) {
        start(params, "")
    }

    /**
     * Only a non-empty fixLocationStoragePath is passed to setCustomerId; the one-argument
     * overload passes an empty string, so that step is skipped.
     */
    fun start(params: HashMap<String, String>?, fixLocationStoragePath: String?) {
        val context: Context? = App.applicationContext
        if (context != null) {
            // If the constructor fails, code 0 goes to the listener and start returns, leaving
            // client null so the next call tries again.
            if (client == null) {
                client = try {
                    LocationClient(context)
                } catch (e: Exception) {
                    listener?.onResult("0", e.localizedMessage)
                    return
                }
                // Registering this object routes scan results to onSuccess and onError, and
                // provider checks to isProviderAllowed.
                synchronized(client!!) { client!!.listener = this }
                synchronized(client!!) { client!!.locationCheck = this }
            }
        }
        // Missing values get defaults: userId becomes Not Available and reason becomes an empty
        // string, so neither reaches the client as null.
        var userId = params?.get(USER_ID_KEY)
        var reason = params?.get(GEO_LOCATION_REASON_KEY)
        if (client != null) {
            if (userId == null) {
                userId = "Not Available"
            }
            synchronized(client!!) { client!!.sessionId = userId }
        }
        if (client != null) {
            if (reason == null) {
                reason = ""
            }
            synchronized(client!!) { client!!.accountKey = reason }
        }
        client?.resetDeviceId()
        // Stored before the scan starts so the result callbacks and onEnterBackground read the map
        // passed here.
        this.params = params
        try {
            if (client != null) {
                if (!fixLocationStoragePath.isNullOrEmpty()) {
                    client?.setCustomerId(fixLocationStoragePath)
                }
                client?.startScan()
            }
        } catch (e: ValidationException) {
            // reinitialise the licence state after a delay
            after(30f) {
                // Reads the application context again when the delayed block runs, then restarts
                // LicenceManager with this controller, which ends in sendLoginRequest or
                // reportError.
                val context = App.applicationContext
                if (context != null) {
                    LicenceManager.getInstance().start(context, this)
                }
            }
        } catch (e: ScanException) {
            // Every other scan failure reaches the listener as code 0 with the exception message.
            listener?.onResult("0", e.localizedMessage)
        } catch (e: ConcurrentScanException) {
            listener?.onResult("0", e.localizedMessage)
        } catch (e: MetadataRequest) {
            listener?.onResult("0", e.localizedMessage)
        } catch (e: PushRequest) {
            listener?.onResult("0", e.localizedMessage)
        } catch (e: BeaconException) {
            listener?.onResult("0", e.localizedMessage)
        } catch (e: InternalException) {
            listener?.onResult("0", e.localizedMessage)
        }
    }

    /**
     * With clearLicenceState true, the stored expiry is also set to 0L; the payload and location
     * code are cleared either way.
     */
    fun stop(clearLicenceState: Boolean) {
        GeoComplyResponseParser.getInstance().cancelTimer()
        GeoLocationScheduler.getInstance().reset()

        if (clearLicenceState) {
            GeoComplyUtils.setExpiry(0L)
        }

        if (client != null) {
            // Releases the scanner but keeps the client object, so a later start reuses it.
            synchronized(client!!) { client!!.scanner.releaseResources() }
        }
        clearLicenceState()
    }

    private fun clearLicenceState() {
        GeoComplySession.getInstance().lastPayload = ""
        GeoComplyUtils.setLocationCode(null)
    }

    fun reportError(errorCode: Int, errorMessage: String?) {
        // Passes the code as its decimal string, so 0 becomes "0".
        listener?.onResult(errorCode.toString() + "", errorMessage)
    }
}
