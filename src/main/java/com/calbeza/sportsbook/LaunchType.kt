package com.calbeza.sportsbook

// Enum representing different types of app launches
enum class LaunchType {
    // Launch from a deep link
    DEEPLINK,

    // Launch for instant betting
    INSTANT_BET,

    // Launch from a normal link
    NORMAL_LINK,

    // Launch for members
    MEMBERS,

    // Normal app launch
    NORMAL,

    // Launch from a notification
    NOTIFICATION
}
