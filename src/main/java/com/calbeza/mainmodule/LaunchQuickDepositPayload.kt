/*
 * Holds a mutable amount, with origin defaulting to zero and callback to empty.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker

@Marker
internal data class LaunchQuickDepositPayload(
    var amount: Double,
    var origin: Int = 0,
    var callback: String = ""
)
