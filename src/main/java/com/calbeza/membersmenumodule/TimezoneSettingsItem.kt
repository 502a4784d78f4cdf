/*
 * Lets the user pick a timezone from the stem's children, shown by label, and keeps the displayed
 * choice in step with the user's timezone id. A pick that differs from the current id, made while
 * logged in, is posted to the server. When any bytes come back, the code stores a cookie, updates
 * the user and the shown label, and removes the popup two seconds later. The item registers as a
 * user listener the first time its children are created and unregisters when the stem detaches.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.HashedValue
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
import org.json.JSONObject

class TimezoneSettingsItem(context: Context) : PreferencePickerItem(context), UserChangeListener {
    private var timezoneSynced = false
    /**
     * Maps each hashed timezone id to its label. Any id missing from the map is shown as "uk".
     */
    private val timezoneIds = mutableMapOf<String, String>()

    override var tapHandler: ((TapEvent) -> Unit)? = {
        showPopup(DataRegistry.user.timezoneId)
    }

    private fun setCookieForTimezone(tzi: String) {
        CookieRepository.instance.setCookieValue("aps03", "tzi", tzi)
        currentPreference.onChanged(timezoneIds[tzi] ?: "uk", ModuleName.MembersMenuModule)
        // popup is read when the delay ends, so whichever popup is current at that time is
        // removed; if it is null, nothing happens.
        after(2f) {
            popup?.let { PopupManager.removePopup(it) }
        }
    }

    override fun onCreateChildren() {
        val stem = stem ?: return

        // Runs once, so the user delegate is added only once; onDetachStem removes it.
        if (!timezoneSynced) {
            // Children that lack either an id or a label are skipped. If an id appears twice, the
            // later label replaces the earlier one.
            stem.visibleChildren.forEach {
                val hashedValue = it.data.get(HashedValue.id)
                val branch = it.data.get(HashedValue.label)

                if (hashedValue != null && branch != null) {
                    timezoneIds[hashedValue] = branch
                }
            }
            currentPreference.onChanged(timezoneIds[DataRegistry.user.timezoneId] ?: "uk", ModuleName.MembersMenuModule)
            DataRegistry.user.addDelegate(this)

            timezoneSynced = true
        }
    }

    override fun onStemChanged(selectedStem: Stem) {
        val selectedHashedValue = selectedStem.data.get(HashedValue.id)

        selectedHashedValue?.let {
            // Picking the current id, or picking anything while logged out, falls through to the
            // default handling. Otherwise the default handling is skipped, and the shown value
            // changes only after the server replies.
            if (DataRegistry.user.timezoneId != it && DataRegistry.user.isLoggedIn) {
                postTimezone(it)
                return
            }
        }
        super.onStemChanged(selectedStem)
    }

    override fun onDetachStem() {
        DataRegistry.user.removeDelegate(this)
        super.onDetachStem()
    }

    /**
     * The shown label is refreshed from the user's current timezone id whenever the email changes.
     */
    override fun onEmailChanged(user: User, newValue: String) {
        currentPreference.onChanged(timezoneIds[DataRegistry.user.timezoneId] ?: "uk", ModuleName.MembersMenuModule)
    }

    private fun postTimezone(timezoneId: String) {
        val request = HttpRequest().apply {
            method = HttpMethod.POST
            // JSONObject.quote escapes the id and wraps it in quotes, so an id of abc becomes
            // {"timezoneId":"abc"}.
            data = "{\"timezoneId\":${JSONObject.quote(timezoneId)}}"
            contentType = ContentType.TEXT_JSON
        }
        val mobileApi = HTTPLoader()
        mobileApi.load("${DataRegistry.config.domain.toHostWithScheme()}/moswrapperapi/settimezone", request)
        // The response body is not read. Any bytes arriving trigger the cookie write and the
        // update to the user's timezone id.
        mobileApi.onBytes = {
            setCookieForTimezone(timezoneId)
            DataRegistry.user.timezoneId = timezoneId
        }
    }
}
