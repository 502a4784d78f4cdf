/*
 * Loads language strings from the server into per-module ObserverRegistry value maps and keeps the
 * raw response. fetchLanguageData makes this object the listener of a lazily created HTTPLoader
 * and requests the data for the user's language id. onData parses a JSON object of module name to
 * an object of key/string pairs, replaces each named registry's values, refreshes every registry
 * and stores the bytes in LanguageCachePreferences. restoreFromPreviousSession starts a fetch and
 * then replays any stored bytes at once.
 */
package com.calbeza.gen6.util

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.DataListener
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.QueryParams
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class LanguageResources : DataListener {

    private val netClient by lazy { HTTPLoader() }

    override fun onData(data: ByteArray) {

        // Malformed JSON throws JSONException here, and a module entry that is not an object fails
        // the cast below.
        val jsonData = JSONObject(data.toString(Charsets.UTF_8))
        val moduleName = jsonData.keys()
        while (moduleName.hasNext()) {

            val moduleKey = moduleName.next() ?: continue

            val map = ObserverRegistry.instances

            // A registry is created the first time a module name is seen and added to the shared
            // map.
            val registry = map[moduleKey] ?: ObserverRegistry().also {
                map[moduleKey] = it
            }

            registry.apply {
                this.moduleName = moduleKey
                // The values are replaced rather than merged, so keys absent from this response
                // disappear from the module.
                this.values = mutableMapOf()
            }

            val moduleJson = jsonData.get(moduleKey) as JSONObject

            val keysInModule = moduleJson.keys()

            while (keysInModule.hasNext()) {
                val keyName = keysInModule.next() ?: continue
                registry.values[keyName] = moduleJson.getString(keyName)
            }
        }

        // Every registry in the map is refreshed, including those for modules missing from this
        // response, which keep their previous values.
        ObserverRegistry.instances.forEach {
            it.value.refresh()
        }

        // The raw bytes are kept on the shared cache object so restoreFromPreviousSession can
        // replay them.
        loadCache().apply {
            this.data = data
        }
    }

    fun fetchLanguageData() {

        // The listener is set before load so the response reaches onData or onError on this
        // instance.
        netClient.listener = this

        val queryParams = QueryParams().apply {
            put("a", "1")
            put("lid", DataRegistry.userSettings.languageId)
        }

        val requestParams = HttpRequest().apply {
            this.urlVariables = queryParams
        }

        netClient.load("${DataRegistry.config.domain.toHostWithScheme()}/applanguageapi/getdata", requestParams)
    }

    /**
     * Only a trace is written, and the registries keep whatever values they already had.
     */
    override fun onError(error: String) {
        ErrorReporter.trace("Failed to load resource files for language ${DataRegistry.userSettings.languageId}")
    }

    companion object {

        /**
         * Returns the shared [LanguageCachePreferences], restoring it from the stored JSON
         * (or creating a default one) when it is not loaded yet.
         */
        private fun loadCache(): LanguageCachePreferences {

            // If the class has no simple name, a fresh default instance is returned and it is not
            // shared.
            val prefsKey = LanguageCachePreferences::class.simpleName ?: return LanguageCachePreferences()

            // Lookup order is the in-memory map, then the JSON string stored in userPrefs, then a
            // default instance. A parse failure also gives the default. Only a result found
            // outside the map is put into it, so later calls get the same object.
            val cache = UserPreferences.additionalPreferencesMap[prefsKey]
                ?: (UserPreferences.userPrefs?.getString(prefsKey, null)?.let {
                    try {
                        Gson().fromJson<LanguageCachePreferences>(it, object : TypeToken<LanguageCachePreferences>() {}.type)
                    } catch (e: Exception) {
                        LanguageCachePreferences()
                    }
                }
                    ?: LanguageCachePreferences()).also {
                    UserPreferences.additionalPreferencesMap[prefsKey] = it
                }

            // The cast throws ClassCastException if the map holds another type under this key.
            return cache as LanguageCachePreferences
        }

        fun restoreFromPreviousSession() {
            // The fetch is only started here, and the cached data is applied right after. A later
            // network response overwrites those values.
            instance.fetchLanguageData()
            loadCache().data?.let {
                instance.onData(it)
                InfoReporter.log(LogGroup.RESOURCE_ENTRY, "Restored ML from previous session")
            }
        }

        /**
         * This single instance serves both the fetch and the replay of cached data.
         */
        private val instance = LanguageResources()
    }

}
