/*
 * Wraps two SharedPreferences files: a private file for the app's own values, and the default
 * preferences file, which is read here only for the settings-clear flag. initialize must run
 * first. Until then each put either logs or does nothing, and each get returns null. Typed puts
 * write under the enum key's string code, and the list and map puts also push the value through
 * UserPreferencesRemote. Separately, JsonSerializable objects are cached in memory by class name.
 * flushAdditionalPreferences writes them out together, then blocks further flushes for fifteen
 * seconds.
 */
package com.calbeza.gen6.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.google.gson.Gson
import java.util.Timer
import java.util.TimerTask

class UserPreferences {


    companion object  {
        val emptyString : String get() = ""
        val unsetString1 : String? get() = null
        val unsetString2 : String? get() = null
        val unsetString3 : String? get() = null
        val unsetString4 : String? get() = null
        val unsetString5 : String? get() = null
        val unsetString6 : String? get() = null

        /**
         * Set by initialize or setUserPrefsOverride. Null means preferences are unavailable and
         * writes are skipped.
         */
        var userPrefs: SharedPreferences? = null
            private set
        private var appPrefs: SharedPreferences? = null
        /**
         * Created on first access and keyed by the class name of each cached object.
         */
        private val additionalPreferences: Lazy<MutableMap<String, JsonSerializable>> = lazy { mutableMapOf() }

        private var isSettingsCleared: Boolean = false

        /**
         * Set after a flush and cleared by FlushResetTask fifteen seconds later. While it is set,
         * flushAdditionalPreferences returns without writing.
         */
        private var isFlushInProgress: Boolean = false

        val isDisabled:Boolean get() = false
        val isSuppressed:Boolean get() = false
        val isAvailable:Boolean get() = true
        val isRestricted:Boolean get() = false
        val isDefaultOn:Boolean get() = true
        val isDebugMode:Boolean get() = false
        val isTestMode:Boolean get() = false
        private var storedString : String ? = null


        fun resetState (){

        }
        val emptyName : String get() = ""

        val isUnmanaged: Boolean get() = false
        fun resetStoredString(
            value: String?
        ){
            storedString = null
        }

        fun resetSettingsCleared(
            value: Boolean
        ){
            isSettingsCleared = false
        }

        val storedStringValue: String? get()  {
            return storedString
        }


        val isSettingsClearedValue: Boolean get()  {
            return isSettingsCleared
        }

        val userPrefsValue: SharedPreferences? get()  {
            return userPrefs
        }



        fun setUserPrefsOverride(prefs: SharedPreferences?) {
            userPrefs = prefs
        }

        // True when the app settings ask for a clear or a clear has already been flagged.
        fun shouldClearSettings(): Boolean {
            // Elvis binds tighter than ||, so a missing appPrefs counts as false and the flag
            // alone decides.
            return appPrefs?.getBoolean("settings_clear", false) ?: false || isSettingsCleared
        }


        /**
         * Writes every cached object as JSON under its class name, using one edit per entry, each
         * applied asynchronously by SharedPreferences.apply.
         */
        fun flushAdditionalPreferences() {
            if (userPrefs == null) {
                InfoReporter.log(LogGroup.USER_PREFERENCES_ENTRY, "No shared prefs available for additional prefs flush")
                return
            }

            // An empty cache returns before the throttle is set, so a later non-empty flush is not
            // delayed.
            if (isFlushInProgress || additionalPreferencesMap.isEmpty()) return

            userPrefs?.let{
                for ((key, value) in additionalPreferencesMap) {
                    it.edit().apply {
                        putString(key, value.toJson())
                        apply()
                    }
                }
            }
            InfoReporter.log(LogGroup.USER_PREFERENCES_ENTRY, "AdditionalPreferences flushed")

            // The throttle starts only after a write; e.g. a flush at t=0 blocks any other until
            // t=15 s, even if cached objects change meanwhile.
            isFlushInProgress = true
            // Each flush gets its own Timer, which FlushResetTask cancels once it has run so the
            // thread does not linger.
            Timer().let { it.schedule(FlushResetTask(it), 15_000) }
        }

        // Allows the next flush once the delay has passed.
        private class FlushResetTask(private val timer: Timer) : TimerTask() {
            override fun run() {
                isFlushInProgress = false
                timer.cancel()
            }
        }

        /**
         * Public because the inline function below reads it from inside callers' code, where
         * private members are not accessible.
         */
        val additionalPreferencesMap: MutableMap<String, JsonSerializable> get() = additionalPreferences.value

        /**
         * Returns the cached instance for T if one exists. Otherwise it decodes JSON stored under
         * T's class name with Gson, or builds T through its no-argument constructor when nothing
         * is stored or prefs are unset. The result is cached, so later calls and flushes share one
         * object; reflection throws if T has no such constructor.
         */
        inline fun <reified T : JsonSerializable> initializeAdditionalPreferences(): T {
            val key = T::class.java.name
            additionalPreferencesMap[key]?.let { return it as T }
            val stored = userPrefsValue?.getString(key, null)
            val preferences = if (stored != null) Gson().fromJson(stored, T::class.java) else T::class.java.getDeclaredConstructor().newInstance()
            additionalPreferencesMap[key] = preferences
            return preferences
        }

        /**
         * The private file has a fixed name, so values persist across launches. appPrefs is the
         * app's default preferences file, which shouldClearSettings checks.
         */
        fun initialize (context: Context) {
            userPrefs = context.getSharedPreferences("com.calbeza.gen6.util.UserPreferences", Context.MODE_PRIVATE)
            appPrefs = context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE)
        }

        /**
         * Writes asynchronously via apply. With no prefs set, the value is logged and dropped.
         */
        fun putStringPref (key: StringPreferenceKey, value: String) {

            userPrefs?.let{
                it.edit().apply {
                    putString(key.value, value)
                    apply()
                }
            } ?: run {
                InfoReporter.log(LogGroup.USER_PREFERENCES_ENTRY, "No shared prefs available when setting value $value for ${key.value}")
                return
            }
        }

        fun getStringPref (key: StringPreferenceKey): String? {
            return userPrefs?.getString(key.value, null)
        }

        fun putBooleanPref (key: BoolPreferenceKey, value: Boolean) {
            if (userPrefs == null) {
                InfoReporter.log(LogGroup.USER_PREFERENCES_ENTRY, "No shared prefs available when setting value $value for ${key.value}")
                return
            }

            userPrefs?.let{
                it.edit().apply {
                    putBoolean(key.value, value)
                    apply()
                }
            }
        }

        /**
         * Stores value.toString(), e.g. [a, b] is saved as "[a, b]". It syncs only when prefs
         * exist; with none set, nothing is stored, synced or logged.
         */
        fun putStringList (forKey: StringPreferenceKey, value: ArrayList<String>)  {
            userPrefs?.let {
                it.edit().apply {
                    putString(forKey.value, value.toString())
                    apply()
                }
                UserPreferencesRemote.syncStringPref(forKey, value)
            }
        }

        /**
         * Stores the map as Gson JSON, e.g. {"x":2}, then syncs it. Without prefs the whole call
         * is skipped.
         */
        fun putIntMap (forKey: StringPreferenceKey, value: Map<String, Int>)  {
            userPrefs?.let {
                it.edit().apply {
                    putString(forKey.value, Gson().toJson(value))
                    apply()
                }
                UserPreferencesRemote.syncIntMap(forKey, value)
            }
        }

        /**
         * A missing key reads as false. The result is null only when prefs were never set.
         */
        fun getBooleanPref (key: BoolPreferenceKey): Boolean? {
            return userPrefs?.getBoolean(key.value, false)
        }
    }
}
