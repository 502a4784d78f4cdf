/*
 * Keys for the boolean values UserPreferences stores in its shared preferences.
 */
package com.calbeza.gen6.util

enum class BoolPreferenceKey(val value: String) {
    PASS_CODE_JUST_LOGGED_IN("PasscodeJustLoggedIn"),
    SKIP_CONFIRM_BET_ENABLED("skipConfirmBetEnabled"),
    INSTALLED_FROM_PLAY_STORE ("InstalledFromPlayStore")
}
