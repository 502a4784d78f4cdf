/*
 * Runs a repeating location check for the logged-in user and relays controller callbacks to the
 * server. startVerification arms a CountdownTimer whose ticks post handleStart to the main thread,
 * and handleStart starts the controller with this object as listener. onError posts encrypted geo
 * data to the check endpoint and applies the returned state. onResult posts a client error to the
 * log endpoint. Both calls reassign the handlers and body of one shared HTTPLoader and
 * HttpRequest.
 */
package com.calbeza.geocomplymodule

import android.os.Handler
import android.os.Looper
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.Marker
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.geocomplymodule.geocode.GeoComplyCallback
import com.calbeza.geocomplymodule.geocode.GeoComplyResponseParser
import com.calbeza.geocomplymodule.geocomply.GeoComplyController
import com.calbeza.geocomplymodule.utils.GeoComplyUtils
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import geolocation.GeoComplyEndpoint
import location.LocationState

class GeoComplyManager : GeoComplyCallback {
    private val licenceManager = GeoComplyController.getInstance()
    private val networkClient = HTTPLoader()
    private var timer: CountdownTimer? = null
    /**
     * Reused by onError and onResult; each call overwrites data just before load.
     */
    private var request = HttpRequest(HttpMethod.POST, ContentType.APPLICATION_JSON)
    /**
     * Set by handleStart before the controller starts; also handed to the response parser in
     * onError.
     */
    private var params: HashMap<String, String>? = null

    /**
     * Looked up by LicenceErrorCallback with the raw error description; a missing key gives null,
     * which fails the == true test.
     */
    internal val allowedCodes: Map<String, Boolean> = hashMapOf(
        "606" to true,
        "607" to true,
        "608" to true
    )

    fun addWebView(webViewContainer: WebViewContainer) {
        GeoComplySession.webviews.add(webViewContainer)
    }

    fun disableGeoComply() {
        timer?.stop()
        GeoComplyController.getInstance().stop(true)
    }

    /**
     * Restarts the loop only when the session is not VALID, so a valid state ends the cycle until
     * something else calls this.
     */
    private fun startVerification() {
        // If currently valid we don't want to start another verification
        if (GeoComplySession.state == LocationState.VALID) return

        // Stopping both timers first keeps a second countdown from running beside the new one.
        timer?.stop()
        GeoComplyResponseParser.getInstance().timer?.stop()

        // Carries only userId and reason, so parseStartRequest yields a null licenseString on this
        // path.
        val request =
            "{\"userId\":\"${DataRegistry.user.userId}\",\"reason\":\"Login\"}"
        val nextCheck = calculateNextCheckTime()

        timer = CountdownTimer(nextCheck).apply {
            // The tick runs off the main thread, so handleStart is posted to the main looper.
            onTick = {
                Handler(Looper.getMainLooper()).post { handleStart(request) }
            }
            start()
        }
    }

    fun getParams(): HashMap<String, String>? {
        return params
    }

    fun handleStart(request: String) {
        // A logged-out user ends the loop instead of starting the controller.
        if (!DataRegistry.user.isLoggedIn) timer?.stop()
        else {
            licenceManager.listener = this
            parseStartRequest(request) { result ->
                setParams(HashMap<String, String>().apply {
                    put("userId", result.userId ?: "")
                    put("geoLocationReason", result.reason ?: "")
                })
                licenceManager.start(params, result.licenseString)
            }
        }
    }

    /**
     * Sets both network handlers before load so the response of this request is handled by them.
     */
    override fun onError(encData: String?) {
        networkClient.onBytes = onBytes@{ responseBytes ->
            var text: String

            val gson = Gson()
            val bytesAsString = responseBytes.toString(Charsets.UTF_8)
            // Reads only the state field from the JSON body; a missing field leaves state null.
            val previousState = gson.fromJson(bytesAsString, GeoCodeState::class.java);

            responseBytes.toString(Charsets.UTF_8).also { text = it }

            var messageGroup: String? = null
            var messages = emptyArray<String>()

            // Nothing below runs without a current activity, since the dialog needs one.
            App.currentActivity?.let { activity ->
                GeoComplyResponseParser.getInstance().parseResponse(
                    text, params,
                    parsed = ReasonsCallback({ messageGroup = it }, { messages = it })
                )

                val currentState = previousState.state;

                // A null state forces INVALID; otherwise the numeric state is converted and
                // reported before validate reads the session.
                if (currentState == null) GeoComplySession.state =
                    LocationState.INVALID
                else GeoComplyEndpoint
                    .reportState(GeoComplyUtils.toValidity(currentState))

                GeoComplySession.getInstance().validate()

                // Only a non-VALID result logs, schedules another check and shows a dialog.
                if (GeoComplySession.state != LocationState.VALID) {
                    var errorMessages = "Failed to decrypt response due to: "

                    messages.forEach { message ->
                        errorMessages += " $message \n"
                    }

                    InfoReporter.log(
                        LogGroup.GEO_COMPLY_ENTRY,
                        errorMessages
                    )
                    startVerification()
                    val dialogView: GeoComplyDialog

                    // A non-standard host uses the first reason as the translation key and shows
                    // nothing when there is none; the standard host uses the first session message
                    // instead.
                    if (!GeoComplyEndpoint.isStandardHost()) {
                        val group = messageGroup ?: return@onBytes

                        dialogView =
                            GeoComplyDialog(activity).apply {
                                translationKey = group
                                errorInfo = messages
                            }
                    } else {
                        if (GeoComplySession.messages.isEmpty()) return@onBytes

                        val message = GeoComplySession.messages.first()
                        dialogView = GeoComplyDialog(activity).apply {
                            translationKey = message
                        }
                    }

                    PopupManager.PopupOps.addPopup(dialogView)
                }
            }
        }

        // Any failed check counts as INVALID and schedules a retry.
        networkClient.onError = {
            InfoReporter.log(
                LogGroup.GEO_COMPLY_ENTRY,
                "Failed to contact ${GeoComplyEndpoint
                    .getEndpointName()} check endpoint (not 200)"
            )

            GeoComplySession.state = LocationState.INVALID
            startVerification()
        }

        // Only geo is set here; Gson omits the null gcClientError by default.
        request.data = Gson().toJson(GeoComplyResponse(geo = encData))
        networkClient.load(
            "${DataRegistry.config.domain.toHostWithScheme()}/${GeoComplyEndpoint
                .getEndpointName()}/v2/check", request
        )
    }

    /**
     * Without a session cookie nothing is sent, since the cookie forms the last path segment.
     */
    override fun onResult(errorDesc: String?, errorType: String?) {
        val sessionCookie = CookieRepository.instance.getSessionIdCookie() ?: return
        val triedRequestName = errorType
        // The callbacks below hold this same object, so the name and value set after them are
        // visible when they run.
        val internalError: GeoComplyGcClientError? = GeoComplyGcClientError()
        var errorToParse = errorDesc
        networkClient.onBytes =
            LicenceErrorCallback(
                triedRequestName,
                this,
                internalError,
                errorToParse
            )
        networkClient.onError = LogErrorCallback(triedRequestName, this, internalError)
        internalError?.name = triedRequestName
        // A numeric description becomes the value, for example "607" gives 607; anything else
        // gives null.
        internalError?.value = errorToParse?.toIntOrNull()
        request.data = Gson().toJson(GeoComplyResponse(gcClientError = internalError))
        networkClient.load(
            "${
                DataRegistry.config.domain.toHostWithScheme()
            }/${GeoComplyEndpoint.getEndpointName()}/log/${sessionCookie}", request
        )
    }

    fun setParams(value: HashMap<String, String>?) {
        params = value
    }

    /**
     * Copies the three parsed fields into a fresh request and passes it to the callback before
     * returning.
     */
    private fun parseStartRequest(value: String?, l: (GeoComplyStartRequest) -> Unit) {
        var fromParams: GeoComplyStartRequest = Gson().fromJson(value, GeoComplyStartRequest::class.java)
        val userId = fromParams.userId;
        val reason = fromParams.reason;
        val licenseData = fromParams.licenseString;
        val reconstructedRequest = GeoComplyStartRequest();
        reconstructedRequest.userId = userId
        reconstructedRequest.reason = reason
        reconstructedRequest.licenseString = licenseData
        l(reconstructedRequest)
    }

    /**
     * Clamps to Int range, for example 3,000,000,000 ms gives 2,147,483,647, while 0 or -5 gives
     * 40000.
     */
    private fun calculateNextCheckTime(): Int {
        // Non-positive values fall back to 40 seconds
        val returnValue = GeoComplyUtils.getRemainingMillis()
        return when {
            returnValue > 0 -> if (returnValue > Integer.MAX_VALUE) Integer.MAX_VALUE else returnValue.toInt()
            else -> 40000
        }
    }

    companion object {
        /**
         * Created once when the companion loads; getInstance and getManager return this same
         * object.
         */
        private val INSTANCE: GeoComplyManager = GeoComplyManager()

        fun getInstance() = INSTANCE

        fun getManager(): GeoComplyManager = INSTANCE
    }

    @Marker
    data class GeoComplyStartRequest(
        var userId: String? = null,
        var reason: String? = null,
        var licenseString: String? = null
    )

    @Marker
    data class GeoComplyResponse(var gcClientError: GeoComplyGcClientError? = null, var geo: String?  = null)

    @Marker
    data class GeoComplyGcClientError(var name: String? = null, var value: Int? = null)

    /**
     * Maps the state field of the check response.
     */
    @Marker
    data class GeoCodeState(var state: Int? = null);


}
