/*
 * Maps each permission type to the Android manifest permissions it needs; PLAY_SERVICES has no
 * entry, so looking it up returns null.
 */
package com.calbeza.sportsbook

import android.Manifest

object PermissionRegistry {
    val permissionsByType: Map<PermissionType, Array<String>> = mapOf(
        PermissionType.GEOLOCATION to arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ),
        PermissionType.RECORD_AUDIO to arrayOf(
            Manifest.permission.RECORD_AUDIO
        ),
        PermissionType.CAMERA to arrayOf(
            Manifest.permission.CAMERA
        )
    )
}
