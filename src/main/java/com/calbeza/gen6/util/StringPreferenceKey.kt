/*
 * Keys for the string values UserPreferences stores. The list and map writers also send the key
 * code as the remote form field name.
 */
package com.calbeza.gen6.util

enum class StringPreferenceKey(val value: String) {
    CRASH_CALL_STACK("CrashLog"),
    SETTINGS_VERSION("SettingsVersion"),
    SETTINGS_CREATED("SettingsDate"),
    LAST_DOMAIN("LastDomain"),
    FREQUENTLY_VISITED("lhsfv"),
    FAVORITED_CLASSIFICATIONS("lhsf"),
    FAVOURITED_MARKET_GROUP("lg"),
    FAVOURITED_FIXTRUE("ipfi"),
    FAVOURITED_COMPETITION("ipco"),
    UQID("uqid2")
}
