/*
 * Maps each favourite category to the short type string carried in favourites payloads.
 */
package com.calbeza.favouriteslib

enum class FavouriteKind(val value: String) {
    FIXTURE("ipfi"),
    MARKET_GROUP("lg"),
    COMPETITION("ipco")
}
