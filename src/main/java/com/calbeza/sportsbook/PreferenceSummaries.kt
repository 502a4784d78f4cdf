/*
 * Provides one shared summary provider for text preferences, returned on every getSummaryProvider
 * call: it shows the preference's text, or "Not set" when that text is null or empty.
 */
package com.calbeza.sportsbook

import android.text.TextUtils
import androidx.preference.EditTextPreference
import androidx.preference.Preference

object PreferenceSummaries {

    private const val MAX_LENGTH = 999
    private val SUMMARY_PROVIDER = Preference.SummaryProvider<EditTextPreference> { preference ->
        with(preference) {
            buildSummary(this@with)
        }
    }

    private fun buildSummary(preference: EditTextPreference): CharSequence = when {
        TextUtils.isEmpty(preference.text) -> "Not set"
        else -> preference.text
    }

    fun getSummaryProvider() = SUMMARY_PROVIDER
}
