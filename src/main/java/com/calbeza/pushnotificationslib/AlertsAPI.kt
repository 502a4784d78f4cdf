/*
 * Talks to the push notification endpoints on the configured domain to sync, fetch, remove and set
 * this device's alert subscriptions. Each call first gets the device id through
 * PushManager.readPreferences, then builds an HttpRequest and sends the result to a callback or to
 * PushDelegateHub listeners. The classification subscriptions stored in PushPreferences are the
 * shared state: syncClassifications appends server results, removeEventAlerts prunes entries and
 * then re-syncs the removed ids, and removeAllEventAlerts zeroes the entries and then clears them.
 * One shared instance holds a flag that drops sync calls made while a sync is running.
 */
package com.calbeza.pushnotificationslib

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.Marker
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.calbeza.pushnotificationslib.SubscriptionsHolder.PushDelegateHub

class AlertsAPI private constructor() {
    companion object {
        /**
         * The constructor is private, so this is the only instance and every caller shares one
         * syncInProgress flag.
         */
        val instance: AlertsAPI = AlertsAPI()
    }

    /**
     * Set when syncClassifications starts, and cleared on its no-change path and in both of its
     * loader callbacks.
     */
    private var syncInProgress = false

    /**
     * One classification id with its subscriber ids, sent as part of RemoveEventsRequestPayload.
     */
    @Marker data class ClassificationPayload(var id: String, var subscriberIds: List<Long>)

    /**
     * Mutates the caller's list by removing ids that are already stored. For example, input
     * ["3","7"] with 3 already subscribed posts only ["7"].
     */
    fun syncClassifications(inputList: MutableList<String>) {
        /**
         * Calls made while a sync is running are dropped, not queued, and the flag is cleared only
         * when the early return, the response handler or the error handler runs.
         */
        if (syncInProgress) return
        syncInProgress = true

        val prefs = UserPreferences.initializeAdditionalPreferences<PushPreferences>()

        // remove the ones we are already subscribed to.
        prefs.classificationSubscriptions.forEach {
            // indexOf removes only the first match for each stored subscription, so with input
            // ["5","5"] and 5 already stored, ["5"] is still posted.
            val index = inputList.indexOf(it.classificationId.toString())
            if(index > -1) inputList.removeAt(index)
        }

        // there was no additional change
        if(inputList.size <= 0) {
            // When nothing is new, listeners still receive the full stored list.
            PushDelegateHub.instance.notifyClassificationChanged(prefs.classificationSubscriptions)
                syncInProgress = false
                return
            }


        PushManager.readPreferences { deviceID ->
            val loader = HTTPLoader()
            val req = HttpRequest().apply {
                method =HttpMethod .POST
                // The body holds the device id and the remaining ids as an array.
                data =  Gson().toJson(ClassificationSubscriptionsPayload(deviceID, inputList.toTypedArray()))
            }

            loader.onBytes = { data ->
                syncInProgress = false
                try {
                    // The response must be a JSON array of ClassificationSubscription, and each
                    // parsed item is appended to the stored list.
                    val classifications = Gson().fromJson(String(data), Array<ClassificationSubscription>::class.java)
                    val otherChanges = ArrayList<ClassificationSubscription>()
                    // Listeners get only the items the server just returned, whereas the no-change
                    // path passes the whole stored list.
                    otherChanges.addAll(classifications)

                    for(item in classifications) {
                        prefs.classificationSubscriptions.add(item)
                    }

                    PushDelegateHub.instance.notifyClassificationChanged(otherChanges)
                } catch(ex: JsonSyntaxException) {
                    // Parse failures are only traced, and the flag was already cleared at the top
                    // of this handler, so the next sync can run.
                    ErrorReporter.trace(
                        "Malformed JSON trying to parse getClassificationSubscriptions() response with ${String(data)}"
                    )
                } catch(ex: Exception) {
                    ErrorReporter.trace(
                        "Error trying to parse getClassificationSubscriptions() response with ${String(data)}"
                    )
                }

            }

            loader.onError = {
                syncInProgress = false
            }

            loader.load("${DataRegistry.config.domain.toHostWithScheme()}/pushnotificationsapi/getclassificationsubscriptions", req)

        }
    }

    /**
     * No onError handler is set, so `then` runs only after a successful parse that is not null.
     * The query carries the device id and the user's language, zone and country ids.
     */
    fun fetchEventAlerts(then: (EventAlertsResponse) -> Unit) {
        val loader = HTTPLoader()
        PushManager.readPreferences { deviceID ->
            loader.onBytes = { data ->
                try {
                    val o = Gson().fromJson(String(data), EventAlertsResponse::class.java)
                    // Gson yields null for an empty body, and in that case `then` is not called.
                    if(o != null) {
                        then(o)
                    }
                } catch(ex: Exception) {
                    ErrorReporter.trace(
                        "Error occured when decoding response from geteventalerts Error: $ex, Data: ${String(data)}"
                    )
                }
            }
            loader.load("${DataRegistry.config.domain.toHostWithScheme()}/pushnotificationsapi/geteventalerts?deviceid=$deviceID&languageid=${DataRegistry.userSettings.languageId}&zoneid=${DataRegistry.userSettings.zoneId}&countryid=${DataRegistry.userSettings.countryId}", HttpRequest())
        }
    }

    fun fetchGlobalAlerts(callback: (GlobalAlertsResponse) -> Unit) {
        val loader = HTTPLoader()
        // When push is disabled, the default response is returned at once and no request is made.
        if(!PushManager.isEnabled()) {
            callback(GlobalAlertsResponse(0, false))
            return
        }

        PushManager.readPreferences { deviceID ->
            loader.onBytes = { bytes ->
                try {
                    val o: GlobalAlertsResponse? = Gson().fromJson(String(bytes), GlobalAlertsResponse::class.java)
                    // A null parse result is mapped to the same default, so the callback runs on
                    // success, on null, when push is disabled and on load error, but not when
                    // decoding throws.
                    callback(o ?: GlobalAlertsResponse(0, false))
                } catch(ex: Exception) {
                    ErrorReporter.trace(
                        "Could not decode GlobalAlertsResponse with: ${String(bytes)}"
                    )
                }
            }

            loader.onError = {
                callback(GlobalAlertsResponse(0, false))
            }

            loader.load("${DataRegistry.config.domain.toHostWithScheme()}/pushnotificationsapi/getglobalalerts?deviceid=${deviceID}", HttpRequest())
        }
    }

    /**
     * Runs only after the server call succeeds: every stored subscription gets alertTypes 0,
     * listeners are notified, and then the stored list is cleared.
     */
    fun removeAllEventAlerts() {
        val loader = HTTPLoader()

        PushManager.readPreferences { deviceID ->
            loader.onBytes = {
                // Read the stored preferences; a fresh PushPreferences is used if they can't be parsed.

                val prefs = UserPreferences.initializeAdditionalPreferences<PushPreferences>()
                for(i in 0 until prefs.classificationSubscriptions.size) {
                    for(s in 0 until prefs.classificationSubscriptions[i].subscriptions.size) {
                        // Zeroing happens before the notify call, so listeners see every entry
                        // with no alert types rather than an empty list.
                        prefs.classificationSubscriptions[i].subscriptions[s].alertTypes = 0
                    }
                }

                PushDelegateHub.instance.notifyClassificationChanged(prefs.classificationSubscriptions)
                prefs.classificationSubscriptions.clear()
            }
            loader.load("${DataRegistry.config.domain.toHostWithScheme()}/pushnotificationsapi/removealleventalerts?deviceid=${deviceID}", HttpRequest())
        }
    }

    @Marker data class RemoveEventsRequestPayload(var deviceId: String, var classifications: List<ClassificationPayload>)

    /**
     * Maps each classification id to the subscriber ids to remove, and POSTs one payload that
     * holds all of them.
     */
    fun removeEventAlerts(removalLookup: Map<String, List<Long>>) {
        val loader = HTTPLoader()
        val request = HttpRequest()
        request.method = HttpMethod.POST


        PushManager.readPreferences { deviceID ->
            val classifications: ArrayList<ClassificationPayload> = ArrayList()
            val classificationIds: ArrayList<String> = ArrayList()
            for(key in removalLookup.entries) {
                classifications.add(ClassificationPayload(key.key, key.value))
                classificationIds.add(key.key)
            }

            val content = RemoveEventsRequestPayload(deviceID, classifications)

            try {
                request.data = Gson().toJson(content)
            } catch(ex: Exception) {
                ErrorReporter.trace("The following error occured whilst attempting to encode the payload data for alerts: $ex")
                // When encoding fails, nothing is sent and the stored preferences are left
                // unchanged.
                return@readPreferences
            }

            // On success, removes the affected classifications from the stored list, then re-syncs
            // those same ids. Because they are no longer stored, syncClassifications filters none
            // of them out.
            loader.onBytes = {
                val prefs = UserPreferences.initializeAdditionalPreferences<PushPreferences>()
                val originalClassifications = ArrayList(prefs.classificationSubscriptions)
                var index = originalClassifications.size - 1
                while(index >= 0) {
                    // The loop walks from the end, so removeAt only shifts entries that were
                    // already checked. For example, in [1,2,3], removing 2 at index 1 leaves index
                    // 0 as the next one checked.
                    if(classificationIds.contains(originalClassifications[index].classificationId.toString())) {
                        originalClassifications.removeAt(index)
                    }
                    index--
                }

                prefs.classificationSubscriptions.clear()
                prefs.classificationSubscriptions.addAll(originalClassifications)

                syncClassifications(classificationIds)
            }

            loader.load("${DataRegistry.config.domain.toHostWithScheme()}/pushnotificationsapi/removeeventalerts", request)
        }
    }

    fun setGlobalAlerts(alertTypes: Int) {
        val loader = HTTPLoader()
        val request = HttpRequest()
        request.method = HttpMethod.POST

        PushManager.readPreferences { deviceID ->
            val str = "{\"DeviceId\":\""+deviceID+"\",\"Flag\":"+alertTypes.toString()+",\"LanguageId\":\""+DataRegistry.userSettings.languageId+"\"}"
            // The body is JSON with the keys DeviceId, Flag (alertTypes as a number) and
            // LanguageId. No response or error handler is set, so the outcome is not observed
            // here.
            request.data =  str
            loader.load("${DataRegistry.config.domain.toHostWithScheme()}/pushnotificationsapi/setglobalalerts", request)
        }
    }
}
