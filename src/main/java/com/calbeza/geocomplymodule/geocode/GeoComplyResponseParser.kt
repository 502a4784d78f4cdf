package com.calbeza.geocomplymodule.geocode

import android.os.Handler
import android.os.Looper
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.geocomplymodule.GeoComplySession
import com.calbeza.geocomplymodule.geocomply.GeoComplyController
import com.calbeza.geocomplymodule.utils.GeoComplyUtils
import location.LocationState
import geolocation.GeoComplyEndpoint
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class GeoComplyResponseParser private constructor() {

    var timer: CountdownTimer? = null
    private var seenReasons: MutableMap<String, Boolean> = mutableMapOf()
    private var params: HashMap<String, String>? = null

    /**
     * Resets the map used to track previously seen reason strings.
     */
    fun resetSeenReasons() {
        seenReasons = mutableMapOf()
    }

    /**
     * Cancels the active retry timer, if one is running.
     */
    fun cancelTimer() {
        timer?.stop()
    }

    companion object {
        private const val STATE_KEY = "state"
        private const val TTL_KEY = "ttl"
        private const val REASON_KEY = "reason"
        private const val IPCHANGE_KEY = "ipchange"

        private val INSTANCE = GeoComplyResponseParser()
        fun getInstance(): GeoComplyResponseParser {
            return INSTANCE
        }
    }

    /**
     * A null response returns without calling parsed. The JSONObject is built before the try, so
     * malformed text throws out of this method before handleResult runs.
     */
    fun parseResponse(response: String?, params: HashMap<String, String>?, parsed: (List<String>, Array<String>) -> Unit) {
        this.params = params
        if(response == null) return
        val responseJson = JSONObject(response)

        // Extracted result fields from the response
        var state = -1
        // Absent keys leave the defaults: state -1, ttl 0, no reasons and no IP change.
        var ttl: Long = 0
        var messages: MutableList<String> = mutableListOf()
        var messageInfo: Array<String> = arrayOf()
        var ipChange = false

        try {
           responseJson.keys().forEach{
                when(it){
                    TTL_KEY -> ttl = responseJson.getLong(it)
                    STATE_KEY -> state = responseJson.getInt(it)
                    REASON_KEY -> GeoComplyEndpoint.parseReasons(responseJson){ reasons, info -> messages = reasons.toMutableList(); messageInfo = info}
                    IPCHANGE_KEY -> ipChange = responseJson.getBoolean(it)
                }
           }
        } catch (e: IOException) {
            val message = e.localizedMessage
            reportParseError(message)
        } catch (e: JSONException) {
            reportParseError(e.localizedMessage)
        } finally {
            // Handle validity state, store expiry, and initiate retry logic if needed
            try {
                // Runs in finally, so parsed still receives whatever fields were read, even if
                // reading stopped early.
                handleResult(state, ttl, messages, ipChange){ error ->
                    parsed(error, messageInfo)
                }
            } catch (e: IOException) {
                reportParseError(e.localizedMessage)
            }
        }
    }

    /**
     * Every reported parse failure also schedules a retry timed to the remaining validity.
     */
    private fun reportParseError(message: String?) {
        // Use fallback message if none provided
        val fallbackMessage = "Failed to parse geocomply response"
        ErrorReporter.trace(message ?: fallbackMessage)
        scheduleRetry()
    }

    private fun handleResult(
        state: Int,
        ttl: Long,
        reasons: MutableList<String>,
        ipChange: Boolean,
        callback: (List<String>) -> Unit
    ) {
        val list = mutableListOf<String>()
        // Set the reason list in session
        // unless there are no reasons or the new state is valid
        var validityState = state
        // Reasons are stored and filtered only for a non-valid state; otherwise the callback
        // receives an empty list.
        if (reasons.isNotEmpty() && state != LocationState.VALID.ordinal) {
            GeoComplySession.messages = reasons
            GeoComplyEndpoint.reportState(GeoComplyUtils.toValidity(state))
            // If the current app state is valid
            // treat the new state as valid since the app is still in a valid session
            validityState = if(GeoComplySession.state == LocationState.VALID) LocationState.VALID.ordinal else state
            // seenReasons lasts across responses until resetSeenReasons(), so a reason already
            // returned once is dropped from later lists.
            val iterator = reasons.iterator()
            // Remove duplicates from the response list
            while(iterator.hasNext()) {
                val item = iterator.next()
                if(seenReasons[item] == true) {
                    iterator.remove()
                } else {
                    seenReasons[item] = true
                    list.add(item)
                }
            }
        }

        // Save the TTL expiry time
        GeoComplyUtils.setExpiry(ttl)
        // Store the validity state
        GeoComplyUtils.setValidityState(state)

        // If not invalid, and an IP change occurred → trigger scheduler
        if (validityState != LocationState.INVALID.ordinal) {
            // This check uses validityState, which an already valid session overrides to VALID,
            // while GeoComplyUtils.validityState keeps the raw state.
            if (ipChange) {
                ForegroundGeoLocationScheduler.foregroundInstance.refresh(params)
            } else {
                // Only the base scheduler's count is reset; the foreground instance keeps its own.
                GeoLocationScheduler.getInstance().retryCount = 0
                scheduleRetry()
            }
        }

        callback(list)
    }

    /**
     * Starts a one-time timer for the remaining validity time and then triggers the GeoComply controller.
     * Triggers it at once if no time remains.
     */
    private fun scheduleRetry() {
        // Stopping first leaves at most one pending timer here. When no time remains,
        // onEnterBackground runs at once on the calling thread.
        timer?.stop()

        // Get the time until expiry in milliseconds from session manager
        val time = GeoComplyUtils.getRemainingMillis()

        // Proceed only if time is positive
        if (time > 0) {
            // Convert to int safely in case the value exceeds Int.MAX_VALUE
            val seconds: Int = if (time > Int.MAX_VALUE) {
                // Clamps long values; for example, 3,000,000,000 becomes 2,147,483,647.
                Int.MAX_VALUE
            } else {
                time.toInt()
            }

            // Start a one-time countdown timer
            timer = CountdownTimer(seconds, false).apply {
                onTick = {
                    stop() // stop the current timer
                    // Ensure GeoComplyController starts on the main thread
                    Handler(Looper.getMainLooper()).post {
                        // Posted so onEnterBackground runs on the main thread.
                        GeoComplyController.getInstance().onEnterBackground()
                    }
                }
                start() // start the timer
            }
        } else {
            // If no time remains, retry immediately
            GeoComplyController.getInstance().onEnterBackground()
        }
    }
}
