/*
 * Starts the card.io camera scanner through the app's activity-result helper and passes the
 * scanned card number and expiry to a callback. canReadCard lets callers check camera support
 * before they call startScan.
 */
package com.calbeza.cardiomodule

import android.content.Context
import android.content.Intent
import com.calbeza.sportsbook.ActivityRequestCode
import com.calbeza.sportsbook.AppDelegate
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard

class CardIoScanner {
    companion object {
        fun canReadCard(): Boolean {
            return CardIOActivity.canReadCardWithCamera()
        }

        fun startScan(context: Context, callback: (CardIOScanCardResponse) -> Unit) {
            val scanIntent = Intent(context, CardIOActivity::class.java)
            // Expiry is required, so the scanner asks for month and year; CVV and postal code are
            // not requested.
            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false)
            scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false)
            scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true)
            scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true)
            // The result arrives asynchronously under the CARD_IO request code. A null result
            // intent, or one without a CreditCard, produces no callback, so callers get no signal
            // in those cases.
            AppDelegate.startActivityForResult(
                ActivityRequestCode.CARD_IO,
                scanIntent
            ) { intent ->
                if (intent != null) {
                    // The result is not used; a missing extra simply yields no card below.
                    intent.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)
                    val creditCard =
                        intent.getParcelableExtra<CreditCard>(
                            CardIOActivity.EXTRA_SCAN_RESULT
                        )
                    // Inside apply, cardNumber, expiryMonth and expiryYear refer to the scanned
                    // CreditCard's properties, not to anything in the outer scope.
                    creditCard?.apply {
                        callback(
                            CardIOScanCardResponse(
                                cardNumber,
                                expiryMonth,
                                expiryYear
                            )
                        )
                    }
                }
            }
        }
    }
}
