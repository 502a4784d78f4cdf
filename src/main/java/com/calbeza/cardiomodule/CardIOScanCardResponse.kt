/*
 * Holds one scanned card's number and its expiry month and year.
 */
package com.calbeza.cardiomodule

data class CardIOScanCardResponse(
    val cardNumber: String,
    val expiryMonth: Int,
    val expiryYear: Int,
)
