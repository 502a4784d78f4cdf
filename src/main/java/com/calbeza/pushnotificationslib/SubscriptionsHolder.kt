/*
 * Links a web page to native push alerts in both directions. WebPushBridge registers itself on the
 * web view and routes incoming NativeEvent payloads to handlers. Those handlers decode the
 * payloads with Gson, update the shared PushPreferences and answer by evaluating page callbacks,
 * whose names come from JsMethodRegistry. Each of the three places that need preferences loads
 * them the same way, so every caller gets the one object held in the UserPreferences map.
 * PushDelegateHub is a lazily created singleton that passes classification and device-id changes
 * to every registered PushListener.
 */
package com.calbeza.pushnotificationslib

import android.content.Context
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.sportsbook.NotificationType
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance

class SubscriptionsHolder {
    /**
     * Acts as a view-event listener on the web view, added in init, and as a PushListener, so hub
     * notifications can also reach the page.
     */
    class WebPushBridge(context: Context, private val webview: WebViewContainer) : PushListener, ViewEventListener {
        /**
         * Each subclass keeps the generic PushPreferences type for Gson, and each loading site
         * uses its own subclass.
         */
        private class PreferencesTypeTokenFirst : TypeToken<PushPreferences>()
        private class PreferencesTypeTokenSecond : TypeToken<PushPreferences>()
        private class PreferencesTypeTokenThird : TypeToken<PushPreferences>()

        /**
         * The popup is built on first display and then reused, so every later call adds the same
         * popup object.
         */
        private val manager: PushNotificationPopup by lazy {
            PushNotificationPopup(context)
        }

        /**
         * Registration comes first so page events reach onData, and the page then receives the
         * stored push token at once.
         */
        init {
            webview.addDelegate(this)
            // Cached preferences first, then the stored JSON, else a fresh instance
            val key = PushPreferences::class.qualifiedName
            // If the class has no qualified name, a fresh instance is used and nothing is cached.
            val subscriptions: PushPreferences = if (key == null) {
                PushPreferences::class.createInstance()
            } else {
                val cached = UserPreferences.additionalPreferencesMap[key]
                if (cached != null) {
                    // Whatever is stored in the map under this key must be a PushPreferences; any
                    // other type throws here.
                    cached as PushPreferences
                } else {
                    val json = UserPreferences.userPrefsValue?.getString(key, null)
                    val loaded: PushPreferences = if (json != null) {
                        try {
                            // Stored JSON that fails to decode falls back to a fresh instance, and
                            // that instance is then cached below.
                            Gson().fromJson(json, PreferencesTypeTokenFirst().type)
                        } catch (e: Exception) {
                            PushPreferences::class.createInstance()
                        }
                    } else {
                        PushPreferences::class.createInstance()
                    }
                    // After this, every caller shares one object, so changes made by the merge are
                    // seen on later reads.
                    UserPreferences.additionalPreferencesMap[key] = loaded
                    loaded
                }
            }
            // The token is sent inside a double-quoted JavaScript string as the single argument to
            // the device-id callback.
            webview.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.PushNotificationsSetDeviceId)}(\"${subscriptions.pushToken}\")")
        }

        /**
         * Decodes one incoming classification and merges it into the shared preferences. It then
         * notifies the hub and prunes subscriptions with no alert types.
         */
        private fun handleAlertsUpdated(data: ByteArray) {
            val result: ClassificationSubscription = try {
                Gson().fromJson(String(data), ClassificationSubscription::class.java)
            } catch (e: Exception) {
                // Logs the error and leaves without touching the preferences; trace's result can
                // be returned because this function returns Unit.
                return ErrorReporter.trace("Failed to decode PUNO Data - $e")
            }
            // Cached preferences first, then the stored JSON, else a fresh instance
            val key = PushPreferences::class.qualifiedName
            val stored: PushPreferences = if (key == null) {
                PushPreferences::class.createInstance()
            } else {
                val cached = UserPreferences.additionalPreferencesMap[key]
                if (cached != null) {
                    cached as PushPreferences
                } else {
                    val json = UserPreferences.userPrefsValue?.getString(key, null)
                    val loaded: PushPreferences = if (json != null) {
                        try {
                            Gson().fromJson(json, PreferencesTypeTokenSecond().type)
                        } catch (e: Exception) {
                            PushPreferences::class.createInstance()
                        }
                    } else {
                        PushPreferences::class.createInstance()
                    }
                    UserPreferences.additionalPreferencesMap[key] = loaded
                    loaded
                }
            }
            // The merge changes the stored object and returns that same object, not a copy.
            val preferences = mergeSubscription(
                result,
                stored
            )
            // Listeners are notified before pruning, so they still see subscriptions whose
            // alertTypes is 0.
            PushDelegateHub.instance.notifyClassificationChanged(preferences.classificationSubscriptions)
            // Both loops run backwards so that removeAt never shifts an index not yet visited. For
            // example, removing index 2 of 4 leaves indices 0 and 1 in place.
            for (i in preferences.classificationSubscriptions.size - 1 downTo 0) {
                val classification = preferences.classificationSubscriptions[i]
                for (j in classification.subscriptions.size - 1 downTo 0) {
                    val subscription = classification.subscriptions[j]
                    if (subscription.alertTypes == 0) {
                        classification.subscriptions.removeAt(j)
                    }
                }
                // A classification left with no subscriptions is removed as a whole.
                if (classification.subscriptions.isEmpty()) {
                    preferences.classificationSubscriptions.removeAt(i)
                } else if (classification.subscriptions.size == 1) {
                    val sub = classification.subscriptions.first()
                    if (sub.alertTypes == 0 && sub.inPlayFixtureId != null && sub.inPlayFixtureId == 0) {
                        preferences.classificationSubscriptions.removeAt(i)
                    } else if (sub.alertTypes == 0 && sub.preMatchFixtureId != null && sub.preMatchFixtureId == 0) {
                        preferences.classificationSubscriptions.removeAt(i)
                    }
                }
            }
        }

        /**
         * When PushManager reports push as enabled, the stored token is sent to the page's
         * permission callback. Otherwise the system notification settings are opened.
         */
        private fun handlePermissionRequest() {
            if (PushManager.isEnabled()) {
                // Cached preferences first, then the stored JSON, else a fresh instance
                val key = PushPreferences::class.qualifiedName
                val subscriptions: PushPreferences = if (key == null) {
                    PushPreferences::class.createInstance()
                } else {
                    val cached = UserPreferences.additionalPreferencesMap[key]
                    if (cached != null) {
                        cached as PushPreferences
                    } else {
                        val json = UserPreferences.userPrefsValue?.getString(key, null)
                        val loaded: PushPreferences = if (json != null) {
                            try {
                                Gson().fromJson(json, PreferencesTypeTokenThird().type)
                            } catch (e: Exception) {
                                PushPreferences::class.createInstance()
                            }
                        } else {
                            PushPreferences::class.createInstance()
                        }
                        UserPreferences.additionalPreferencesMap[key] = loaded
                        loaded
                    }
                }
                val token = subscriptions.pushToken
                webview.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.PushNotificationsPermission)}(\"$token\")")
            } else {
                AppDelegate.openNotificationSettingsForArea(NotificationType.NOTIFICATIONS)
            }
        }

        private fun handleSubscriptionsRetrieve(data: ByteArray) {
            try {
                // The payload must be a JSON array of strings, such as ["a","b"]. Any failure logs
                // the raw payload and skips the sync.
                val classificationIds = Gson().fromJson(String(data), Array<String>::class.java)
                val list = ArrayList<String>()
                list.addAll(classificationIds)
                AlertsAPI.instance.syncClassifications(list)
            } catch (e: Exception) {
                ErrorReporter.trace("Error parsing ${String(data)}")
            }
        }

        /**
         * Sends the whole list to the page's alerts-updated callback as one escaped JSON string.
         */
        override fun onClassificationsChanged(data: List<ClassificationSubscription>) {
            try {
                // Backslashes are doubled before quotes are escaped. Doing it the other way round
                // would double the backslashes just added, so {"a":1} must become {\"a\":1}.
                val converted = Gson().toJson(data).replace("\\", "\\\\").replace("\"", "\\\"")
                webview.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.PushNotificationsAlertsUpdated)}(\"${converted}\")")
            } catch (e: Exception) {
                ErrorReporter.trace("Error encoding classification subscriptions")
            }
        }

        /**
         * Adds the lazily built popup each time the page asks.
         */
        private fun showNotificationsDisabled() {
            PopupManager.addPopup(manager)
        }

        /**
         * Folds one incoming classification into the stored preferences and returns the same
         * object. Only the first incoming subscription is used; with none, nothing changes. A
         * null result leaves the preferences unchanged.
         */
        private fun mergeSubscription(result: ClassificationSubscription?, preferences: PushPreferences): PushPreferences {
            result?.let {
                // If a matching classification has no stored subscriptions, forEach does nothing
                // and the search goes on. With no other match, the result is then added as a new
                // classification.
                for (i in preferences.classificationSubscriptions.size - 1 downTo 0) {
                    val classification = preferences.classificationSubscriptions[i]
                    if (classification.classificationId == it.classificationId) {
                        val localSubscriptions = classification.subscriptions
                        val subscriptions = it.subscriptions.firstOrNull() ?: return preferences
                        // The incoming one replaces the first stored match, or is appended after the last
                        localSubscriptions.forEach { sub ->
                            val matchesPreMatch = sub.preMatchFixtureId == subscriptions.preMatchFixtureId
                            val matchesInPlay = sub.inPlayFixtureId == subscriptions.inPlayFixtureId
                            // A null id counts as non-zero here, so two null pre-match ids also
                            // match. For example, stored and incoming pre-match 5 replace each
                            // other whatever the alertKey.
                            val allFixtures = sub.preMatchFixtureId != 0 && matchesPreMatch
                            val allFixturesInPlay = sub.inPlayFixtureId != 0 && matchesInPlay
                            val matchesTypes = sub.alertKey == subscriptions.alertKey
                            if (allFixtures || allFixturesInPlay || (matchesTypes && matchesPreMatch && matchesInPlay)) {
                                // The index is found with ==, so the first element equal to sub is
                                // the one replaced.
                                val index = localSubscriptions.indexOfFirst {it == sub}
                                classification.subscriptions[index] = subscriptions
                                return preferences
                            }
                            // Elements before the last one move on; reaching the last element
                            // without a match appends the incoming subscription.
                            if (sub !== localSubscriptions.last()) return@forEach
                            preferences.classificationSubscriptions[i].subscriptions.add(it.subscriptions[0])
                            return preferences
                        }
                    }
                }
            }
            // Reached when no classification with the same id took the incoming data.
            result?.let {
                preferences.classificationSubscriptions.add(it)
            }
            return preferences
        }

        /**
         * Only these four events are handled; any other type is ignored.
         */
        override fun onData(type: NativeEvent, data: ByteArray) {
            when(type) {
                NativeEvent.MatchAlertsUpdated -> {
                    handleAlertsUpdated(data)
                }

                NativeEvent.MatchAlertsRetrieveSubscriptions -> {
                    handleSubscriptionsRetrieve(data)
                }

                NativeEvent.MatchAlertsAskForPermission -> {
                    handlePermissionRequest()
                }

                NativeEvent.MatchAlertsDisplayNotificationsDisabled -> {
                    showNotificationsDisabled()
                }

                else -> {}
            }
        }

        /**
         * Forwards a new device id to the same page callback that init uses.
         */
        override fun onDeviceId(deviceId: String) {
            webview.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.PushNotificationsSetDeviceId)}(\"$deviceId\")")
        }
    }

    /**
     * Its private constructor means only the lazy instance exists, and the companion helpers act
     * on that instance.
     */
    class PushDelegateHub private constructor() : Delegates<PushListener> {
        companion object {
            fun registerDelegate(delegate: PushListener) {
                instance.addDelegate(delegate)
            }

            fun dispatchClassifications(data: List<ClassificationSubscription>) {
                instance.notifyClassificationChanged(data)
            }

            /**
             * Kotlin's default lazy is synchronized, so concurrent first calls still build one
             * hub.
             */
            val instance by lazy { PushDelegateHub() }
        }

        private val delegateList = DelegateList<PushListener>()

        override fun addDelegate(delegate: PushListener) {
            delegateList.addDelegate(delegate)
        }

        override fun removeDelegate(delegate: PushListener) {
            delegateList.removeDelegate(delegate)
        }

        override val delegates: ArrayList<PushListener> get() = delegateList.delegates

        /**
         * Calls each delegate in list order with the same list object, which handleAlertsUpdated
         * later prunes in place.
         */
        fun notifyClassificationChanged(data : List<ClassificationSubscription>) {
            delegates.forEach {
                it.onClassificationsChanged(data)
            }
        }

        /**
         * Each listener gets the id, and a WebPushBridge listener passes it on to its page.
         */
        fun notifyDeviceIdChanged(deviceId: String) {
            delegates.forEach {
                it.onDeviceId(deviceId)
            }
        }
    }
}
