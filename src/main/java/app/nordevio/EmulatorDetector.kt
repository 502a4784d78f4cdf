/*
 * Decides from android.os.Build fields whether the device looks like an emulator, returning true
 * when any one heuristic matches.
 */
package app.nordevio

import android.os.Build

// Checks the build properties for signs of an emulator
fun isEmulator(): Boolean {
    // Because && binds tighter than ||, three tests need all of their parts: the first
    // parenthesised sdk_gphone group, the board check with its Xiaomi exclusion, and the generic
    // brand-plus-device pair. Any other single test is enough.
    return ((Build.FINGERPRINT.startsWith("google/sdk_gphone_")
            && Build.FINGERPRINT.endsWith(":user/release-keys")
            && Build.MANUFACTURER == "Google" && Build.PRODUCT.startsWith("sdk_gphone_") && Build.BRAND == "google"
            && Build.MODEL.startsWith("sdk_gphone_"))
            || Build.FINGERPRINT.startsWith("unknown")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for x86")
            || Build.FINGERPRINT.contains("generic")
            || "QC_Reference_Phone" == Build.BOARD && !"Xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)
            || Build.MANUFACTURER.contains("Genymotion")
            || Build.HOST.startsWith("Build")
            || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
            || "google_sdk" == Build.PRODUCT)
}
