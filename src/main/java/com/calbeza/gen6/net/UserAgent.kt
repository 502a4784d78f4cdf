/*
 * Supplies user-agent strings. Each getter prefers its settable provider, falling back to "DEBUG"
 * or to a string built once from the device's Android release and model.
 */
package com.calbeza.gen6.net

import android.os.Build
import java.util.Locale

class UserAgent {
    companion object {
        var provider: (() -> String)? = null
        var debugProvider: (() -> String)? = null

        /**
         * Lazy, so it is built on first fallback use and then reused.
         */
        private val builtUserAgent: String by lazy {
            @Suppress("SENSELESS_COMPARISON")
            val market = if ("us" == "row") "" else " " + ("us").uppercase(Locale.ROOT)
            "Mozilla (Linux; Android " + Build.VERSION.RELEASE +
                    " Unknown; CPU " + Build.MODEL +
                    " OS " + Build.VERSION.RELEASE +
                    " like Gecko) Chrome Gen6" +
                    market + " ExampleApp/"
        }

        val debugUserAgent: String get() = debugProvider?.invoke() ?: "DEBUG"

        val defaultUserAgent: String get() = provider?.invoke() ?: builtUserAgent
    }
}
