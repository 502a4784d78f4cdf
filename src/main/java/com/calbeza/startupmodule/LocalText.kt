/*
 * Reads string resources through a Context and maps numeric language ids, kept as strings, to
 * locale codes.
 */
package com.calbeza.startupmodule

import android.content.Context

class LocalText(val context: Context) {

    /**
     * Ids that are not listed return null from a lookup, so each caller supplies its own fallback.
     */
    val localeCodes : Map<String, String> = mapOf(
        "1"  to "en",
        "2"  to "zh-rCN",
        "3"  to "es",
        "4"  to "fr",
        "5"  to "de",
        "6"  to "it",
        "7"  to "da",
        "8"  to "sv",
        "9"  to "nb",
        "10" to "zh-rTW",

        "19" to "bg",
        "20" to "el",
        "21" to "pl",
        "22" to "pt",
        "23" to "ro",
        "24" to "cs",
        "25" to "hu",
        "26" to "sv",
        "28" to "nl",
        "29" to "et",
        "31" to "ru",
    )

    /**
     * The id resolves against the context's current configuration, and an unknown id makes Android
     * throw Resources.NotFoundException.
     */
    fun getString(key: Int): String {
        val text = context.resources.getString(key)
        return text
    }
}
