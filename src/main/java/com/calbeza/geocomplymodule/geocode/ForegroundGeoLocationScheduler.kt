package com.calbeza.geocomplymodule.geocode

import com.calbeza.gen6.data.DataRegistry
import java.util.HashMap

/**
 * A separate singleton from GeoLocationScheduler.instance, so its retryCount is counted
 * independently, and resetting one leaves the other unchanged.
 */
class ForegroundGeoLocationScheduler private constructor() : GeoLocationScheduler() {

    companion object {
        private val INSTANCE = ForegroundGeoLocationScheduler()

        val foregroundInstance: ForegroundGeoLocationScheduler
            get() = INSTANCE
    }

    /**
     * Re-initializes the retry cycle.
     *
     * This method sets up new parameters and starts the retry timer; the first attempt goes out without delay.
     *
     * @param params HashMap of parameters to be used in the submission.
     */
    fun refresh(params: HashMap<String, String>?) {
        // Set new input parameters
        this.params = params
        this.params?.put("userId", DataRegistry.user.userId)
        // start() clears this flag. Successive calls give delays of 0, 60000, 60000, 60000 and
        // 60000 ms, and a sixth call starts nothing.
        pending = true  // Mark that the attempt comes from the foreground scheduler
        // Reset delay based on whether this is the first attempt
        if (retryCount < MAX_RETRIES) {
            // Increment the retry count
            retryCount++
            // First attempt goes out immediately (delay = 0), subsequent ones are delayed
            delay = if (retryCount == 1) 0 else RETRY_DELAY_MS
            // Launch the retry timer
            startTimer()
        }
    }
}
