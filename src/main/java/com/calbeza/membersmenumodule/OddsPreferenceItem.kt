/*
 * Picker item for the odds display format. It reads labelled format options from its stem and
 * shows the current label. When a new format is chosen, it stores that format in a cookie and in
 * the user registry, and also posts it to the server when the user is logged in. It listens for
 * user changes from its first build until the stem is detached, which keeps the label in sync.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.OddsFormat
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.util.ModuleName

internal class OddsPreferenceItem(context: Context) : PreferencePickerItem(context), UserChangeListener {
    override var tapHandler: ((event: TapEvent) -> Unit)? = { e -> showPopup(DataRegistry.user.oddsFormat.value.toString()) }
    private val labelsByPreference = mutableMapOf<OddsFormat, String>()
    private val currentPreferenceLabel get() = currentPreference
    /**
     * Guards onCreateChildren so labels and the user delegate are registered only once.
     */
    private var stemsLoaded = false

    private fun setCookieForOdds(oddsPreference: OddsFormat) {
        CookieRepository.getInstance().setCookieValue("aps03", "oty", oddsPreference.value.toString())
        // A format that has no label from the stem falls back to "fractional".
        val label = labelsByPreference[oddsPreference] ?: "fractional"
        currentPreferenceLabel.onChanged(label, ModuleName.MembersMenuModule)
        DataRegistry.user.oddsFormat = oddsPreference
        // The popup, if one is showing, is removed after a delay of 2.
        after(2f) { popup?.let { PopupManager.removePopup(it) } }
    }

    override fun onCreateChildren() {
        val oddsPreferences = stem ?: return
        if (stemsLoaded) return
        for (oddsPreference in oddsPreferences.visibleChildren) {
            // Entries without an id are skipped, while an unknown format ends the loop below.
            val preferenceId = HashedValue.b(oddsPreference.data)?.toInt() ?: continue
            // Stops at the first unknown odds format
            val oddsFormat = OddsFormat.lookup(preferenceId) ?: break
            labelsByPreference[oddsFormat] = oddsPreference.data.getString(HashedValue.label).toString()
        }
        maxHeight = 16f * 11f
        val label = labelsByPreference[DataRegistry.user.oddsFormat]
        if (label != null) currentPreferenceLabel.onChanged(label, ModuleName.MembersMenuModule)
        DataRegistry.user.addDelegate(this)
        stemsLoaded = true
    }

    override fun onStemChanged(selectedStem: Stem) {
        val attrs = selectedStem.data
        val preferenceId = HashedValue.b(attrs)?.toInt() ?: return
        val oddsFormat = OddsFormat.lookup(preferenceId) ?: return
        // A new format is sent to the server only when logged in, but the cookie and registry
        // change either way; the same format goes to the superclass.
        if (DataRegistry.user.oddsFormat != oddsFormat) {
            if (DataRegistry.user.isLoggedIn) {
                requestOddsPreferenceChange(oddsFormat)
            }
            setCookieForOdds(oddsFormat)
        } else {
            super.onStemChanged(selectedStem)
        }
    }

    companion object {
        // The footer's odds picker asks the server too.
        fun requestOddsPreferenceChange(oddsFormat: OddsFormat) {
            val httpRequest = HttpRequest().apply {
                method = HttpMethod.POST
                // The body is JSON with the id as a string, e.g. {"oddsPreferenceId":"2"} for
                // value 2.
                data = "{\"oddsPreferenceId\":\"${oddsFormat.value}\"}"
                contentType = ContentType.TEXT_JSON
            }
            val httpLoader = HTTPLoader()
            val url = "${DataRegistry.config.domain.toHostWithScheme()}/moswrapperapi/setoddspreference"
            httpLoader.load(url, httpRequest)
        }
    }

    override fun onDetachStem() {
        DataRegistry.user.removeDelegate(this)
        super.onDetachStem()
    }

    override fun onPreferenceChanged(user: User, newValue: OddsFormat) {
        // Looks up the label by the registry's current format rather than newValue; a format with
        // no label leaves the shown label unchanged.
        val oddsPreference = labelsByPreference[DataRegistry.user.oddsFormat]
        if (oddsPreference != null) currentPreferenceLabel.onChanged(oddsPreference, ModuleName.MembersMenuModule)
    }

}
