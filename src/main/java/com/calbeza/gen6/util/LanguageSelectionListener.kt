/*
 * Callback pair for a language choice: cancellation, or the chosen language string.
 */
package com.calbeza.gen6.util

interface LanguageSelectionListener {

    fun onSelectionCancelled()

    fun onLanguageSelected(language : String)

}
