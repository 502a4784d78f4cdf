/*
 * Holds session-wide string values in memory and pushes them to observers registered per key.
 * setValue stores a value and calls notifyObservers, which hands each observer the stored value
 * after its optional transform; addObserver registers a callback and immediately replays any value
 * already stored.
 */
package com.calbeza.gen6.util

class SessionPreferences private constructor() {

    companion object SessionPreferencesEditor {
        private val observers = mutableMapOf<String, ArrayList<SessionPreferencesObserver>>()
        private val storedValues = mutableMapOf<String, String>()

        /**
         * Observers are discarded along with the values, so registrations do not survive a clear.
         */
        fun clearAll() {
            observers.clear()
            storedValues.clear()
        }

        fun setValue(key:String, value:String? = null) {
            var tempKey = key
            var tempValue = value
            // Without a separate value the key holds "name=value" split at the first '=', e.g.
            // "theme=dark=1" stores "dark=1" under "theme".
            if(tempValue == null) {
                val index = key.indexOf("=")
                tempKey = key.substring(0, index)
                tempValue = key.substring(index + 1)
            }
            storedValues[tempKey] = tempValue
            notifyObservers(tempKey)
        }

        private fun notifyObservers(key:String) {
            observers[key]?.forEach { entry ->
                var value = storedValues[key] ?: ""
                entry.transform?.let { value = it(value) }
                entry.observer(key, value)
            }
        }

        fun addObserver(key:String, observer:(key:String, value:String) -> Unit, transform:((value:String) -> String)? = null) {
            (observers[key] ?: arrayListOf()).apply {
                add(SessionPreferencesObserver(observer, transform))
                observers[key] = this
            }

            (storedValues[key])?.let { initialValue ->
                observer(key, transform?.let { it(initialValue) } ?: initialValue)
            }
        }
    }
}
