/*
 * Tracks the location compliance session shared by the app's webviews. start wires the controller
 * and licence step once, and stop tears it down; a user change that leaves nobody logged in also
 * stops it. Every change of state, and every newly added webview, pushes the state ordinal and the
 * messages list into that webview's script. While the state is VALID, validate posts to the
 * endpoint and, on each response, arms a 30000 timer whose tick calls validate again. This repeats
 * until the state or login check fails.
 */
package com.calbeza.geocomplymodule

import com.calbeza.geocomplymodule.geocode.GeoComplyResponseParser
import com.calbeza.geocomplymodule.geocomply.GeoComplyController
import com.calbeza.geocomplymodule.licence.LicenceManager
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.sportsbook.App
import geolocation.GeoComplyEndpoint
import kotlin.random.Random
import location.LocationState

class GeoComplySession : ViewEventListener, UserChangeListener {

    private var started = false
    var lastPayload = ""

    fun start() {
        // Repeat calls are ignored until stop resets the flag.
        if (started) return

        messages.clear()
        started = true

        DataRegistry.user.addDelegate(this)
        with(App.applicationContext) {
            // Without an application context, the controller and licence steps are skipped, but
            // the session still counts as started.
            if (this == null) return@with
            // The manager hears the licence step's failures too (reportError), not only once a licence is in.
            GeoComplyController.getInstance().listener = GeoComplyManager.getInstance()
            LicenceManager.getInstance().start(this, GeoComplyController.getInstance())
            GeoComplyResponseParser.getInstance().resetSeenReasons()
        }
    }

    fun stop() {
        started = false
        DataRegistry.user.removeDelegate(this)
        messages.clear()
        GeoComplyManager.getInstance().disableGeoComply()
        timer?.stop()
    }

    /**
     * Stops whenever no user is logged in, regardless of isActive.
     */
    override fun onActiveChanged(user: User, isActive: Boolean) {
        if (!DataRegistry.user.isLoggedIn) {
            stop()
        }
    }

    fun addWebview(webview: WebViewContainer) {
        webviews.add(webview)
        webview.addDelegate(this)

        // Sends the current state at once, so a late webview catches up. Example: ordinal 1 with
        // messages ["a","b"] gives name(1, ["a","b"]).
        val jsCall = "${JsMethodRegistry.findMethodName(NativeCallback.GeoComplyResponse)}(${state.ordinal}, [${messages.joinToString(",") { "\"$it\"" }}])"

        webview.evaluateScript(jsCall)
    }

    /**
     * Any call that fails the login or VALID check stops the timer, which ends the repeating
     * cycle.
     */
    fun validate() {
        if (DataRegistry.user.isLoggedIn && state == LocationState.VALID) {
            // Random path segment makes every validation request unique
            val random = Random.nextInt(10000000, 999999999)
            // Example: endpoint name "ep" and random 12345678 give "ep/validate/12345678",
            // appended to the domain after a slash.
            val url = "${GeoComplyEndpoint.getEndpointName()}/validate/$random"

            val loader = HTTPLoader()

            loader.onBytes = { data ->
                if (state == LocationState.VALID) {
                    // Stopping the old timer first keeps only one countdown alive.
                    timer?.stop()
                    timer = CountdownTimer(30 * 1000)
                        .apply {
                            onTick = { if (DataRegistry.user.isLoggedIn) validate() }
                        }.also { it.start() }
                }
            }

            // Failed requests go to the shared IpChangeHandler, which restarts the flow.
            loader.onError = IpChangeHandler.instance

            loader.load("${DataRegistry.config.domain.toHostWithScheme()}/$url",
                HttpRequest().apply {
                    // The POST has an empty body; the request is carried by the URL alone.
                    data = ""
                    method = HttpMethod.POST
                    contentType = ContentType.APPLICATION_JSON
                }
            )
            return
        }

        timer?.stop()
    }

    companion object {
        private val instance = GeoComplySession()

        fun getInstance(): GeoComplySession = instance

        /**
         * Static, so all sessions share these lists; messages must be updated before state is set,
         * because the setter reads them.
         */
        var webviews: MutableList<WebViewContainer> = mutableListOf()
        var messages: MutableList<String> = mutableListOf()
        private var timer: CountdownTimer? = null

        // Setting the state pushes it to every registered webview before storing it
        var state: LocationState = LocationState.UNDETERMINED
            set(value) {
                webviews.forEach { webview ->
                    val jsCall = "${JsMethodRegistry.findMethodName(NativeCallback.GeoComplyResponse)}(${value.ordinal}, [${messages.joinToString(",") { "\"$it\"" }}])"
                    webview.evaluateScript(jsCall)
                }
                InfoReporter.log(LogGroup.GEO_COMPLY_ENTRY, "Sent the betslip the Geocomply state of $value")
                field = value
            }
    }
}
