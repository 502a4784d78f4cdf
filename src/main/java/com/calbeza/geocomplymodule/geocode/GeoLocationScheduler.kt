package com.calbeza.geocomplymodule.geocode

import android.os.Handler
import android.os.Looper
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.geocomplymodule.geocomply.GeoComplyController

/**
 * GeoLocationScheduler schedules GeoComply location submissions.
 * It uses a timer to delay each attempt, up to a maximum of 5 attempts.
 */
open class GeoLocationScheduler {

    // Retry tracking
    var retryCount: Int = 0        // Current number of retry attempts
    /**
     * Stored by reference, so userId is written into the caller's map, and fireRetry reads
     * whichever map is held when the timer fires.
     */
    var params: HashMap<String, String>? = null     // Params to pass to the GeoComply controller
    var delay: Int = 0             // Delay before next retry (milliseconds)
    private var timer: CountdownTimer? = null        // Timer used for delayed retry

    var pending: Boolean = false     // Set when the attempt was requested by the foreground scheduler

    companion object {
        private val INSTANCE = GeoLocationScheduler()

        /** Delay between retry attempts in milliseconds (default: 1 minute) */
        const val RETRY_DELAY_MS = 60000

        /** Maximum number of retry attempts allowed */
        const val MAX_RETRIES = 5

        fun getInstance(): GeoLocationScheduler = INSTANCE
    }

    /**
     * Begins a new retry cycle using the provided parameters.
     *
     * @param params Parameters to use for GeoComply retry (must include geolocation reason).
     */
    fun start(params: HashMap<String, String>?) {
        this.params = params
        this.params?.put("userId", DataRegistry.user.userId)

        pending = false

        // Once retryCount reaches MAX_RETRIES, params are still replaced but no timer starts until
        // reset() or the count is set back to 0.
        if (retryCount < MAX_RETRIES) {
            retryCount++
            delay = RETRY_DELAY_MS
            startTimer()
        }
    }

    /**
     * Starts the retry countdown timer.
     * Called internally after a retry is requested.
     */
    fun startTimer() {
        // Cancel any existing timer
        timer?.stop()

        // Create and configure the new countdown timer
        timer = CountdownTimer(delay).apply {
            // Posting to the main looper makes fireRetry run on the main thread, whatever thread
            // the timer ticks on.
            onTick = {
                // Post retry execution to the main thread
                Handler(Looper.getMainLooper()).post {
                    fireRetry()
                }
            }
            start()
        }
    }

    /**
     * Stops any ongoing retry cycle and resets retry state.
     */
    fun reset() {
        // params and pending are left unchanged; only the count and the timer are cleared.
        retryCount = 0
        timer?.stop()
    }

    /**
     * Fires the retry attempt through the GeoComply controller.
     * Only fires if there are parameters and a location reason is set.
     */
    private fun fireRetry() {
        val requestParams = params
        val paramsExist = requestParams != null && requestParams.size > 0

        if (paramsExist) {
            // Without a geoLocationReason nothing is submitted, and no further timer is started
            // from here.
            val geoReason = requestParams?.get("geoLocationReason")
            // userId is written again at fire time so a session change during the delay is picked
            // up.
            if (geoReason != null) {
                // Set the current user ID before triggering
                requestParams?.put("userId", DataRegistry.user.userId)

                // Submit the request through GeoComply
                GeoComplyController.getInstance().start(requestParams)
            }
        }
    }
}
