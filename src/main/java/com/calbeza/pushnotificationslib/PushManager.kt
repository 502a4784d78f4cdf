/*
 * Owns the process-wide singleton that sets up notification display, fetches the FCM token and
 * shows incoming pushes; the companion is the only entry point. initialize must run before
 * anything is shown: it creates the default channel, the PushNotificationFactory and the
 * NotificationManagerCompat, then asks Firebase for the token asynchronously. The token is
 * suffixed, compared with the one stored in PushPreferences, reported through DeviceTokenUpdater
 * when it changed, and always passed on to PushDelegateHub. Preferences come from a cache shared
 * through UserPreferences, so changes made here are seen by every reader of that cache.
 */
package com.calbeza.pushnotificationslib

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.pushnotificationslib.PushConstants.ANDFCM_SUFFIX
import com.calbeza.pushnotificationslib.PushConstants.EVENT_LINK_FORMAT
import com.calbeza.pushnotificationslib.PushConstants.MESSAGE_LINK
import com.calbeza.pushnotificationslib.SubscriptionsHolder.PushDelegateHub
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.sportsbook.NotificationType
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale
import kotlin.reflect.full.createInstance

/**
 * Handles the FCM token and shows incoming push notifications
 */
class PushManager private constructor() {

    /**
     * Loaded on first use through readPrefs, so it is the object the cache holds, and edits to it
     * change the cached copy.
     */
    private val preferences: PushPreferences by lazy {
        readPrefs()
    }
    /**
     * Guarded by the synchronized initialize and set before any setup, so a second call returns at
     * once.
     */
    private var initialized = false
    /**
     * Null until initialize runs; until then showNotification returns without drawing anything.
     */
    private var notificationFactory: PushNotificationFactory? = null
    private var notificationManagerCompat : NotificationManagerCompat? = null



    private fun showNotification(data: Map<String, String>) {
        val notification = notificationFactory?.buildNotification(data) ?: return
        // The id comes from the clock, cut to 32 bits, so pushes arriving at different moments get
        // separate entries instead of replacing each other.
        val nId = System.currentTimeMillis().toInt()

        notificationManagerCompat?.notify(nId, notification)
    }

    /**
     * Reorders a dash-separated link: "10-20-30-40-50" gives "20304050C10". Parts past the fifth
     * are ignored, and fewer than five parts give null.
     */
    private fun buildLinkKey(payLoadLink:  String):String?{
        val linkParts = payLoadLink.split("-")
        if(linkParts.size < 5) return null
        return "${linkParts[1]}${linkParts[2]}${linkParts[3]}${linkParts[4]}C${linkParts[0]}"
    }


    @Synchronized
    private fun initialize(context: Context) {
        if (initialized) {
            return
        }

        //ensure the runtimes won't call inititalize again
        initialized = true

        // This channel's id is the same as PushNotificationFactory's default channel type, which
        // is used when the sound key is neither 0 nor 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.createNotificationChannel(
                NotificationChannel("bet365", "sportsbook", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        //the object that creates our notifications
        notificationFactory = PushNotificationFactory(context)
        notificationManagerCompat = NotificationManagerCompat.from(context)

        // Fetch the FCM token. FirebaseApp is started with the options the app supplies (its
        // google_app_id ... string resources) when no init provider has started it.
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
        // The token arrives later on the task. onTokenComplete handles both success and failure,
        // so the failure listener only sees what was already logged.
        val tokenTask: Task<String> = FirebaseMessaging.getInstance().token
        tokenTask.addOnCompleteListener { onTokenComplete(it) }
        tokenTask.addOnFailureListener { onTokenFailure(it) }
    }




    /**
     * Expects a token that already has its suffix. For example, with a stored token of "" and s of
     * "abc@ANDFCM", the old token sent is "abc@ANDFCM@APN".
     */
    private fun syncToken(s:String){
        val lastToken = preferences.pushToken

        //does our stored token differ from the FCM one
        lastToken.takeIf { it != s }?.let {

            //if so, clear subscriptions
            preferences.classificationSubscriptions.clear()

            //update the device id with the backend
            val oldToken = if(lastToken.isEmpty()) {
                s.replace("@GEN6APL", "") + "@APN"
            } else {
                lastToken
            }

            // The callback is empty and the new token is stored right after, so it is saved
            // whether or not the backend call succeeds.
            DeviceTokenUpdater.updateDeviceId(oldToken, s){}

            //store the new token
            preferences.pushToken = s
        }

        //let the hub know what the fire base token is
        //note that this will happen regardless of whether the token has changed
        PushDelegateHub.instance.notifyDeviceIdChanged(s)

    }

    private fun syncTokenWithSuffix(s:String){
        syncToken(s + ANDFCM_SUFFIX)
    }

    private fun isEnabled():Boolean{
        // Returns false before initialize, because the compat manager is still null.
        return notificationManagerCompat?.areNotificationsEnabled() ?: false
    }

    private fun requestNotificationPermission(){
        AppDelegate.openNotificationSettingsForArea(NotificationType.NOTIFICATIONS)
    }

    private fun onTokenComplete(task: Task<String>){
        //first check if the token has been retrieved
        if (task.isComplete && task.isSuccessful) {
            // isSuccessful implies complete, so this branch runs only on success. The result is
            // the raw FCM token and gets its suffix before syncing.
            task.result.let {
                syncTokenWithSuffix(it.toString())
            }
        } else if(task.exception != null) { //we have an error
            val message = task.exception?.message ?: ""

            InfoReporter.log(LogGroup.MATCH_ALERTS_ENTRY, "PUNO Error getting FCM token $message")
        }
    }

    private fun onTokenFailure(e:Exception){
        // onTokenComplete logs the error. The stored token and subscriptions are kept.
    }

    /**
     * Empty strings and http or https URLs pass through unchanged. A link containing '#' maps to
     * the fixed message link; any other becomes the event link, so "10-20-30-40-50" gives
     * "#/IP/EV20304050C10".
     */
    private fun formatLink(rawString: String): String{
        if(rawString.isNotEmpty() && !rawString.startsWith("https://") && !rawString.startsWith("http://")) {
            return when {
                '#' in rawString -> {
                    String.format(Locale.UK, MESSAGE_LINK)
                }
                else -> {
                    String.format(Locale.UK, EVENT_LINK_FORMAT, buildLinkKey(rawString))
                }
            }
        }
        return rawString
    }

    companion object {
        /**
         * Created on first access; Kotlin's lazy is synchronized by default, so only one instance
         * exists.
         */
        private val instanceHolder = lazy { PushManager() }

        fun initialize(context: Context){
            instance.initialize(context)
        }

        fun dispatchMessage(data: Map<String, String>, context: Context){
            // Initializes first so the factory exists; otherwise showNotification would return
            // without drawing.
            initialize(context)

            instance.showNotification(data)
        }

        fun isEnabled(): Boolean{
            return instance.isEnabled()
        }

        fun getEnabled(cb: (enabled: Boolean) -> Unit){
            cb(isEnabled())
        }

        fun readPreferences(cb: (pushToken: String) -> Unit){
            // Goes through readPrefs directly, without creating the singleton.
            cb(readPrefs().pushToken)
        }

        fun requestPermission(){
            instance.requestNotificationPermission()
        }

        fun formatLink(rawString: String): String {
            return instance.formatLink(rawString)
        }

        fun syncToken(token: String){
            // Appends the suffix, so callers pass the raw FCM token.
            instance.syncTokenWithSuffix(token)
        }

        // Cached preferences, else the stored JSON, else a fresh instance
        private fun readPrefs(): PushPreferences {
            val key = PushPreferences::class.qualifiedName
            val prefs: JsonSerializable
            // A null name skips the cache, so each such call returns a new instance.
            if (key == null) {
                prefs = PushPreferences::class.createInstance()
            } else {
                // This is the same map the lazy preferences field reads through, so both paths
                // return one shared object.
                val cached = UserPreferences.additionalPreferencesMap[key]
                if (cached != null) {
                    prefs = cached as PushPreferences
                } else {
                    val sharedPreferences: SharedPreferences? = UserPreferences.userPrefsValue
                    val json = sharedPreferences?.getString(key, null)
                    prefs = if (json != null) {
                        try {
                            // Malformed JSON falls back to a fresh instance instead of failing.
                            Gson().fromJson<JsonSerializable>(json, object : TypeToken<PushPreferences>() {}.type)
                        } catch (e: Exception) {
                            PushPreferences::class.createInstance()
                        }
                    } else {
                        PushPreferences::class.createInstance()
                    }
                    // The result, parsed or fresh, is cached, so later calls return it without
                    // rereading the stored JSON while the map holds it.
                    UserPreferences.additionalPreferencesMap[key] = prefs
                }
            }
            return prefs as PushPreferences
        }

        private val instance: PushManager get() = instanceHolder.value
    }
}
