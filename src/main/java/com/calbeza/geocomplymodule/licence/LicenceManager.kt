/*
 * Obtains a geolocation licence and hands it to GeoComplyController as a login request. start
 * stores the controller, then either reuses the payload cached in GeoComplySession or downloads
 * license.xml from the configured domain. The download is parsed with XmlPullParser for the
 * license tag's expires attribute and its text. Both values go to the internal callback, which
 * stores the location code, schedules another download when a positive expiry exists and sends the
 * payload to the controller. Parse and network failures go to the controller's reportError with
 * code 0, so start must have set the controller first.
 */
package com.calbeza.geocomplymodule.licence

import android.content.Context
import android.util.Log
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.geocomplymodule.GeoComplyListener
import com.calbeza.geocomplymodule.GeoComplySession
import com.calbeza.geocomplymodule.geocomply.GeoComplyController
import com.calbeza.geocomplymodule.utils.GeoComplyUtils
import geolocation.GeoComplyEndpoint
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.io.StringReader
import java.util.Date

class LicenceManager private constructor() {

    companion object {
        private const val LICENSE_TAG: String = "license"
        private const val EXPIRES_ATTR: String = "expires"
        /**
         * Kept in the companion so only one expiry timer is live; scheduleExpiryCheck stops the
         * old one before replacing it.
         */
        private var expiryTimer: CountdownTimer? = null

        private val INSTANCE = LicenceManager()

        fun getInstance(): LicenceManager {
            return INSTANCE
        }
    }

    /**
     * Set by start; before that, callback results and load errors are dropped through the
     * null-safe calls.
     */
    private var controller: GeoComplyController? = null
    /**
     * Set by onPause and consumed by the next isLicenceExpired call, which then returns false
     * without reading the stored expiry.
     */
    private var skipNextCheck = false

    private val callback: GeoComplyListener = object : GeoComplyListener {
        // The expires value is stored as the location code and read back through getExpiryDate;
        // without a positive expiry, the payload is blanked and the location code reset, so an
        // empty string is cached and sent.
        override fun onStateWithContext(payload: String?, expiry: String?, context: Context) {
            var payload = payload
            GeoComplyUtils.setLocationCode(expiry)
            val licenceExpiry = GeoComplyUtils.getExpiryDate()

            if (licenceExpiry != null && licenceExpiry.time > 0) {
                scheduleExpiryCheck(context)
            } else {
                payload = ""
                GeoComplyUtils.setLocationCode(payload)
            }
            // A null payload, meaning no text in the XML, leaves the cached payload unchanged but
            // is still sent to the controller.
            payload?.let { GeoComplySession.getInstance().lastPayload = it }
            controller?.sendLoginRequest(payload)
        }

        override fun onState(errorMessage: String?) {
            controller?.reportError(0, errorMessage)
        }
    }

    private fun loadLicence(context: Context) {
        val licenceString = GeoComplySession.getInstance().lastPayload
        // An empty cached payload forces a download; otherwise the cached string goes straight to
        // the controller with no network call.
        if (licenceString.isEmpty()) {
            requestLicence(context)
        } else {
            controller?.sendLoginRequest(licenceString)
        }
    }

    fun onPause() {
        // Makes the next start skip the expiry comparison and restarts the session.
        skipNextCheck = true
        GeoComplySession.getInstance().stop()
        GeoComplySession.getInstance().start()
    }

    private fun isLicenceExpired(): Boolean {
        if (skipNextCheck) {
            skipNextCheck = false
            return false
        }

        // A missing expiry gives false; otherwise the current time is compared with the stored
        // expiry in milliseconds, and both are logged.
        val expiry = GeoComplyUtils.getExpiryDate()
        return if (expiry != null) {
            val current = Date()

            Log.d("Geocomply", "Geocomply licence check, expiry time: " + expiry.time)
            Log.d("Geocomply", "Geocomply licence check, current time: " + current.time)

            current.time < expiry.time
        } else {
            false
        }
    }

    private fun retryLicenceRequest(context: Context) {
        requestLicence(context)
    }

    fun start(context: Context, controller: GeoComplyController) {
        this.controller = controller

        // A true result tries the cached payload first; a false result always requests a fresh
        // licence.
        if (isLicenceExpired()) {
            loadLicence(context)
        } else {
            requestLicence(context)
        }
    }

    fun scheduleExpiryCheck(context: Context) {
        // Stopping the previous timer first keeps at most one pending download, however often
        // licences load.
        if (expiryTimer != null) expiryTimer!!.stop()
        val timer = CountdownTimer(86100000)
        expiryTimer = timer
        // On its first tick the timer stops itself and requests a new licence, which can schedule
        // the next timer in turn.
        timer.onTick = {
            timer.stop()
            requestLicence(context)
        }
        timer.start()
    }

    private fun requestLicence(context: Context) {
        val loader = HTTPLoader()
        val request = HttpRequest()
        // The URL joins the configured domain with scheme, the endpoint name and license.xml, and
        // is loaded with a default HttpRequest.
        loader.load(
            DataRegistry.config.domain.toHostWithScheme() + "/" + GeoComplyEndpoint.getEndpointName() + "/license.xml",
            request
        )

        loader.onBytes = { response: ByteArray ->
            val responseString = response.decodeToString()
            try {
                val factory = XmlPullParserFactory.newInstance()
                val parser = factory.newPullParser()
                parser.setInput(StringReader(responseString))
                var eventType = parser.eventType
                var licenceText: String? = null
                var licenceExpiry: String? = null

                // Each event is visited once: the expiry comes from the last license start tag,
                // and the text from the last TEXT event anywhere in the document, not only inside
                // license.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            if (parser.name == LICENSE_TAG) {
                                licenceExpiry = parser.getAttributeValue(null, EXPIRES_ATTR)
                            }
                        }

                        XmlPullParser.TEXT -> {
                            licenceText = parser.text
                        }
                    }
                    eventType = parser.next()
                }

                // Handle the parsed licence data
                callback.onStateWithContext(licenceText, licenceExpiry, context)
            } catch (e: XmlPullParserException) {
                // Malformed XML or read failures pass the exception message to onState, which
                // reports it with code 0.
                callback.onState(e.message)
            } catch (e: IOException) {
                callback.onState(e.message)
            }
        }

        // Network failures bypass the callback and go straight to reportError with code 0.
        loader.onError = { error: String? ->
            controller?.reportError(0, error)
        }
    }
}
