/*
 * Permission kinds, each carrying a distinct integer code.
 */
package com.calbeza.sportsbook

enum class PermissionType(val code: Int) {
    GEOLOCATION(111),
    PLAY_SERVICES(2404),
    RECORD_AUDIO(102),
    CAMERA(200)
}
