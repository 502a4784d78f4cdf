package com.calbeza.sportsbook

// Device type enum representing different types of devices
enum class DeviceType {
    // Phone device type
    PHONE,

    // Tablet device type
    TABLET,

    // Unknown device type
    UNKNOWN
}
