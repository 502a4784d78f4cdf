package com.calbeza.gen6.net

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (coroutines on Dispatchers.Main, ValidationManager.invokeLater) until
 * value() gives non-null, for answers that come back from the stand-in on other threads.
 */
fun <T> awaitOnMain(timeoutMs: Long = 10_000, value: () -> T?): T? {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    return null
}
