/*
 * Subscription options, each with a single-bit raw value, except NONE, whose raw value is zero.
 */
package com.calbeza.gen6.data

enum class SubscribeFlags(val rawValue: Int) {
    NONE(0),
    SUPPRESS_SERVER_MESSAGE(1 shl 0),
    BATCH(1 shl 1),
    SUPPRESS_FULL_HIERARCHY(1 shl 2),
    NO_GRACE_PERIOD(1 shl 4),
    DONT_BATCH(1 shl 5),
    USE_CUSTOM_PARAMS(1 shl 6),
    SUPPRESS_STANDARD_QS_PARAMS(1 shl 7);

}
