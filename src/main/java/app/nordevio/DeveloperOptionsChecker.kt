package app.nordevio

import android.content.Context
import android.os.Build
import android.provider.Settings

class DeveloperOptionsChecker(private val context: Context) {
    fun isDeveloperOptionsEnabled(): Boolean {
        // Any nonzero value counts as enabled.
        return Settings.Secure.getInt(
            context.contentResolver,
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
            if (Build.TYPE.equals("eng")) {
                1
            } else {
                0
            }
        ) != 0
    }
}
