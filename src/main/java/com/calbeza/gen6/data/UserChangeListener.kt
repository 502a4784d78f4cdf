/*
 * Listener for changes to individual fields of a User. Every method has an empty default body, so
 * an implementer overrides only the changes it needs.
 */
package com.calbeza.gen6.data

interface UserChangeListener {

    fun onNameChanged(user: User, newValue: String) {}
    fun onVerifiedChanged(user: User, verified: Boolean) {}
    fun onPreferenceChanged(user: User, newValue: OddsFormat) {}
    fun onActiveChanged(user: User, active: Boolean) {}
    fun onEmailChanged(user: User, newValue: String) {}
    fun onLevelChanged(user: User, level: Int) {}
    fun onTokenChanged(user: User, newValue: String) {}
}
