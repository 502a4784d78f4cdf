/*
 * Offer states, each tied to a string code; only Unused and Unavailable are negative.
 */
package com.calbeza.membersmenumodule

enum class OfferStatus(val offerValue: String) {
    Unused("-2"),
    Unavailable("-1"),
    BeforePlacing("1"),
    Qualified("2"),
    Available("3"),
    Redeemed("4"),
    Expired("5")
}
