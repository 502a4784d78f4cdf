/*
 * Produces an eight-digit numeric PIN from SecureRandom bytes and delivers it through a callback.
 * generatePin starts a coroutine on the main dispatcher. The random work runs on the IO dispatcher
 * in generatePinSuspend, and the callback then runs back on the main thread with the PIN or null.
 */
package com.calbeza.biometricloginmodule.biometrics.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.security.SecureRandom

object PinGenerator {
    private const val PIN_LENGTH = 8
    private const val MAX_ATTEMPTS = 5
    private const val RANDOM_BYTES = 4
    private const val PIN_DIGITS_LIMIT = 8

    /**
     * Returns at once without waiting for the PIN. The callback receives null when all five draws
     * produce numbers of eight or fewer characters.
     */
    fun generatePin(generatePinCallback: (String?) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            val pin = generatePinSuspend()
            generatePinCallback(pin)
        }
    }

    private suspend fun generatePinSuspend(): String? = withContext(Dispatchers.IO) {
        // run on non-ui thread
        var success: Boolean = false
        var attempts: Int = 0
        var pin: String? = null
        val bytes = ByteArray(size = RANDOM_BYTES)
        val secureRandom = SecureRandom()

        while (!success && attempts < MAX_ATTEMPTS) {
            secureRandom.nextBytes(bytes)
            val presentablePin: String = "${bytesToInt(bytes)}"
            attempts++

            if (presentablePin.length > PIN_DIGITS_LIMIT) {
                pin = presentablePin.substring(startIndex = presentablePin.length - PIN_LENGTH)
                success = true
            }
        }
        return@withContext pin
    }

    // Combines the bytes into an Int, least significant byte first
    private fun bytesToInt(bytes: ByteArray): Int {
        var result = 0
        var shiftAmount = 0

        for (byte in bytes) {
            if (shiftAmount == 0) {
                result = byte.toInt() and 0xFF
            } else {
                result += (byte.toInt() and 0xFF) shl shiftAmount
            }
            shiftAmount += 8
        }
        return result
    }
}
