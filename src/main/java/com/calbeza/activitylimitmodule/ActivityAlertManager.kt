/*
 * Runs a server-driven session alert. checkAlert starts a countdown for the remaining seconds;
 * when it ends, a POST with action=alert goes out and the listener hears of the timeout whatever
 * the reply. continueSession posts action=continue and restarts the countdown with the seconds the
 * server returns. All of these share one alertTimer, and each new countdown resets the previous
 * one first.
 */
package com.calbeza.activitylimitmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.QueryParams
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.loginmodule.LoginSingleton

class ActivityAlertManager {

    private var alertTimer: CountdownTimer? = null

    /**
     * Zero or less makes checkAlert only reset the timer and return.
     */
    var limitSeconds = 0
    var warningSeconds = 0
    var alertIntervalSeconds = 0
    var sessionContinued = false
    var alertShowing = false

    var listener: ActivityAlertListener? = null

    fun continueSession() {
        sessionContinued = false

        val loader = HTTPLoader()
        val request = HttpRequest().apply {
            method = HttpMethod.POST
            contentType = ContentType.FORM_ENCODED
        }

        loader.load(
            "${DataRegistry.config.domain.toHostWithScheme()}" +
                    "/sessionactivityapi/activityalert?action=continue" +
                    "&cb=${System.currentTimeMillis()}",
            request
        )

        loader.onBytes = { bytes ->
            val seconds = String(bytes, Charsets.UTF_8).toInt()
            startAlertTimer(seconds)
        }

        loader.onError = {
            sessionContinued = true
            listener?.onTimeout()
        }
    }

    private fun startAlertTimer(seconds: Int) {
        alertTimer?.reset()
        // CountdownTimer takes milliseconds: 45 seconds becomes 45000.
        alertTimer = CountdownTimer(seconds * 1000).apply {
            onTick = {
                if (DataRegistry.user.isLoggedIn) {
                    val loader = HTTPLoader()
                    val request = HttpRequest().apply {
                        method = HttpMethod.POST
                        contentType = ContentType.FORM_ENCODED
                    }
                    // This runs on the timer's thread, where load sends at once: the reply may come
                    // back before a callback set after it.
                    loader.onBytes = {
                        sessionContinued = true
                        listener?.onTimeout()
                    }
                    loader.onError = {
                        sessionContinued = true
                        listener?.onTimeout()
                    }
                    loader.load(
                        "${DataRegistry.config.domain.toHostWithScheme()}" +
                                "/sessionactivityapi/activityalert?action=alert" +
                                "&cb=${System.currentTimeMillis()}",
                        request
                    )
                }
            }
            start()
        }
    }

    fun checkAlert(remainingSeconds: Int) {
        alertTimer?.reset()

        if (limitSeconds <= 0) return

        // For example, 30 remaining seconds arms a 30-second countdown; zero or a negative value
        // times out at once, with no request.
        if (remainingSeconds > 0) {
            alertShowing = true
            startAlertTimer(remainingSeconds)
        } else {
            listener?.onTimeout()
        }
    }

    fun pauseAlertTimer() {
        // Stops the timer without dropping it, so a later reset or checkAlert still reaches it.
        alertTimer?.stop()
        alertShowing = false
    }

    fun logout() {
        sessionContinued = false
        val params = QueryParams().apply {
            put("logoutType", "RealityCheck")
        }
        LoginSingleton.getInstance().handleSessionResponse(params)
    }
}
