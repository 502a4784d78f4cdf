/*
 * Enforces a session activity limit with three countdowns and two server calls. start and
 * applyLimitMinutes arm fullTimer, whose ticks post setlastactiontime once per start. They also
 * arm warningTimer, which fires one minute before the limit and asks the server how many seconds
 * have passed since the last action. syncLastActionTime then does one of two things. It re-arms
 * both timers for the time still left, or, within 30 seconds of the warning point, it shows the
 * end time through the listener and arms logoutTimer, which ends the session on the main thread.
 * warningTimer's length comes from limitMillis, so applyLimitMinutes must run first.
 */
package com.calbeza.activitylimitmodule

import android.os.Handler
import android.os.Looper
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.QueryParams
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.loginmodule.LoginSingleton
import com.calbeza.loginmodule.LogoutModal
import com.calbeza.sportsbook.App
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ActivityLimitManager {

    private var limitMillis = 0
    private var fullTimer: CountdownTimer? = null
    private var warningTimer: CountdownTimer? = null
    private var logoutTimer: CountdownTimer? = null
    /**
     * start sets this and the first push clears it, so each start sends only one setlastactiontime
     * request.
     */
    var limitPending = false
    private var alertShown = false

    var listener: ActivityLimitView? = null

    fun logout() {
        alertShown = false
        LoginSingleton.getInstance().handleSessionResponse(QueryParams())
    }

    private fun syncLastActionTime() {
        if (!DataRegistry.user.isLoggedIn) return

        val loader = HTTPLoader()
        val config = DataRegistry.config

        loader.onBytes = onBytes@{ bytes ->
            val elapsed = bytes.toString(Charsets.UTF_8).toInt() * 1000

            // A negative reply marks the user logged out locally and arms no timer.
            if (elapsed < 0) {
                DataRegistry.user.isLoggedIn = false
                return@onBytes
            }

            val timerInterval = limitMillis - ACTIVITY_MINUTE_MS

            // With a 20-minute limit, timerInterval is 1140000. Any elapsed value of 1110000 ms or
            // more takes this branch; anything less re-arms the timers.
            if (elapsed >= timerInterval - HALF_MINUTE_MS) {
                // For example, elapsed 1120000 gives 1140000 - 1120000 + 5000 + 60000 = 85000 ms
                // until logout: the 80 s left on the limit plus a 5 s grace.
                val gracePeriod = timerInterval - elapsed + LOGOUT_GRACE_MS + ACTIVITY_MINUTE_MS
                // Without a server time, no alert is shown and no logout is armed.
                val appStartTime = DataRegistry.util.serverTime?.time ?: return@onBytes
                // Server time minus elapsed plus the limit gives the clock time at which the limit
                // runs out, not a duration.
                val remaining = Date(appStartTime - elapsed + limitMillis)

                alertShown = true
                val formatter = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                listener?.showRemainingTime(formatter.format(remaining) ?: "00:00:00")

                logoutTimer?.reset()
                logoutTimer = CountdownTimer(gracePeriod).apply {
                    onTick = {
                        Handler(Looper.getMainLooper()).post {
                            alertShown = false
                            listener?.onLimitExpired()

                            // The logout modal is added only when the #LIM# stem has at least one
                            // child.
                            val hasLimitEntries = DataRegistry.stemStore
                                .getStem("#LIM#")?.children?.isNotEmpty() == true
                            if (hasLimitEntries) {
                                App.applicationContext?.let { ctx ->
                                    PopupManager.addPopup(LogoutModal(ctx))
                                }
                            }
                            LoginSingleton.getInstance().handleSessionResponse(QueryParams())
                        }
                    }
                    start()
                }
            } else {
                warningTimer?.stop()
                fullTimer?.stop()

                // Re-arms the minute push timer and a warning timer for the time still left. For
                // example, elapsed 600000 with a 20-minute limit gives 540000 ms.
                fullTimer = CountdownTimer(TIMER_MINUTE_MS, true).apply {
                    onTick = { pushLastActionTime() }
                    start()
                }

                warningTimer = CountdownTimer(timerInterval - elapsed, true).apply {
                    onTick = { syncLastActionTime() }
                    start()
                }
            }
        }
        // Sent once onBytes is set: from a timer's thread the reply may otherwise come first.
        loader.load("${config.domain.toHostWithScheme()}/sessionactivityapi/getlastactiontime", HttpRequest())
    }

    private fun pushLastActionTime() {
        if (!DataRegistry.user.isLoggedIn) return

        // Later ticks do nothing until start sets limitPending again.
        if (limitPending) {
            limitPending = false

            warningTimer?.reset()
            // The warning countdown restarts from the full limit minus one minute, in step with
            // the action time just sent.
            warningTimer = CountdownTimer(limitMillis - ACTIVITY_MINUTE_MS, true).apply {
                onTick = { syncLastActionTime() }
                start()
            }

            HTTPLoader().load(
                "${DataRegistry.config.domain.toHostWithScheme()}/sessionactivityapi/setlastactiontime",
                HttpRequest()
            )
        }
    }

    fun start() {
        alertShown = false
        limitPending = true

        fullTimer?.notifyDelegates()
        // Clears every pending countdown, including an armed logout, before fresh ones are armed.
        logoutTimer?.reset()
        warningTimer?.reset()
        fullTimer?.reset()

        fullTimer = CountdownTimer(ACTIVITY_MINUTE_MS, true).apply {
            onTick = { pushLastActionTime() }
            start()
        }

        warningTimer = CountdownTimer(limitMillis - ACTIVITY_MINUTE_MS, true).apply {
            onTick = { syncLastActionTime() }
            start()
        }
    }

    fun applyLimitMinutes(minutes: Int) {
        // For example, 30 minutes gives 1800000 ms.
        limitMillis = minutes * ACTIVITY_MINUTE_MS
        fullTimer?.reset()
        warningTimer?.reset()
        logoutTimer?.reset()

        if (!DataRegistry.user.isLoggedIn) return

        // Any limit of one minute or more passes; zero or negative minutes leave every timer reset
        // and none armed.
        if (limitMillis > 1000) {
            fullTimer = CountdownTimer(ACTIVITY_MINUTE_MS, true).apply {
                onTick = { pushLastActionTime() }
                start()
            }
            warningTimer = CountdownTimer(limitMillis - ACTIVITY_MINUTE_MS, true).apply {
                onTick = { syncLastActionTime() }
                start()
            }
        }
    }

    fun cancelTimers() {
        // Stops and drops each timer, so later ?. calls do nothing until start or
        // applyLimitMinutes arms new ones.
        fullTimer?.stop()
        fullTimer = null
        warningTimer?.stop()
        warningTimer = null
        logoutTimer?.stop()
        logoutTimer = null
    }

    companion object {
        /**
         * Both minute constants are 60000 ms. LOGOUT_GRACE_MS lengthens the logout countdown, and
         * HALF_MINUTE_MS widens the window in which the alert is shown.
         */
        private const val ACTIVITY_MINUTE_MS = 60000
        private const val TIMER_MINUTE_MS = 60000
        private const val LOGOUT_GRACE_MS = 5000
        private const val HALF_MINUTE_MS = 30000
    }
}
