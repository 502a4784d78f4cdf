/*
 * Maps the status codes "1" to "4" onto subscription states, found by code through the companion.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.util.MapLookup

enum class SubscriptionStatus2(var value: String) {
    Active("1"),
    Paused("2"),
    Complete("3"),
    Expired("4");

    companion object : MapLookup<String, SubscriptionStatus2>(values().associateBy { it.value })
}
