package com.calbeza.startupmodule

/**
 * States of the location screen. Entering one makes onCreateChildren apply the matching text,
 * buttons and animations once.
 */
enum class LocationViewState {
    /** first screen - asking permission to get location */
    INITIAL_DESCRIPTION,
    /** still trying to get location - shows spinner animation */
    CONFIRMING_LOCATION,
    /** asks the user to allow location access in the system settings */
    ENABLE_LOCATION_SETTINGS,
    /** once confirmed, play confirm animation and move to next view */
    LOCATION_CONFIRMED,
    /** location timed out - offers the settings and website buttons and generates a report */
    LOCATION_UNCONFIRMED,
    /** the location is restricted */
    RESTRICTED_LOCATION,
    /** asks the user to enable precise location */
    ENABLE_PRECISE_LOCATION
}
