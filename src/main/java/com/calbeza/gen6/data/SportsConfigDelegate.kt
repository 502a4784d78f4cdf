/*
 * Callbacks SportsConfiguration makes: onReload on reload, onConfigParsed after parsing.
 */
package com.calbeza.gen6.data

import java.io.IOException

interface SportsConfigDelegate {
    // No-op unless overridden
    fun onReload() {}

    @Throws(IOException::class)
    fun onConfigParsed(config: SportsConfig)
}
