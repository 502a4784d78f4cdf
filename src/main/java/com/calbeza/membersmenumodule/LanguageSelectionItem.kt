/*
 * Shows a language picker row whose choices come from the stem's visible children. The row maps
 * each language id to its label and keeps the displayed label in step with the user setting. A new
 * choice is stored in the "aps03" cookie and the user setting. Logged-in users first post the
 * choice to the server, and the local update waits for the response. The row listens for user
 * changes from its first child build until the stem is detached.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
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

class LanguageSelectionItem(context: Context) : PreferencePickerItem(context), UserChangeListener {

    /**
     * Maps a language id to its display label. A child without an id is stored under "1", so the
     * last such child wins.
     */
    private val languageNames = mutableMapOf<String, String>()
    /**
     * Makes sure the map is built and the user delegate is added only once, even if
     * onCreateChildren runs again.
     */
    private var languageApplied = false

    /**
     * The default handler opens the popup on the current language id. Assigning tapHandler
     * replaces it.
     */
    private var languageTapHandler: ((TapEvent) -> Unit)? = {
        showPopup(DataRegistry.userSettings.languageId)
    }

    override var tapHandler: ((TapEvent) -> Unit)?
        get() = languageTapHandler
        set(value) { languageTapHandler = value }

    private fun setCookieForLanguage(languageId: String) {
        CookieRepository.instance.setCookieValue("aps03", "lng", languageId)
        // The label for the id, or "1" when the id is unknown, is the value passed as the
        // displayed preference.
        val id = languageNames[languageId] ?: "1"
        currentPreference.onChanged(id, ModuleName.MembersMenuModule)
        DataRegistry.userSettings.languageId = languageId
        // The popup is left open briefly, for after(2f), and then removed.
        after(2f) {
            popup?.let { PopupManager.removePopup(it) }
        }
    }

    override fun onCreateChildren() {
        val stem = this.stem ?: return
        if (!languageApplied) {
            var initialId = "1"
            stem.visibleChildren.forEach {
                it.data[HashedValue.label]?.let { name ->
                    val id = it.data[HashedValue.id] ?: initialId
                    languageNames[id] = name
                }
            }

            // For example, if the setting is "fr" and the map holds "fr" to "Français", the row
            // shows "Français". An unmapped setting leaves "1".
            initialId = languageNames[DataRegistry.userSettings.languageId] ?: initialId
            currentPreference.onChanged(initialId, ModuleName.MembersMenuModule)
            DataRegistry.user.addDelegate(this)
            languageApplied = true
        }
    }

    override fun onStemChanged(selectedStem: Stem) {
        // Choosing the language already set only runs the base behaviour. A stem with no id does
        // nothing.
        if (DataRegistry.userSettings.languageId != selectedStem.data[HashedValue.id]) {
            selectedStem.data[HashedValue.id]?.let { languageId ->
                if (DataRegistry.user.isLoggedIn) {
                    saveLanguageRemotely(languageId)
                } else {
                    setCookieForLanguage(languageId)
                }
            }
        } else {
            super.onStemChanged(selectedStem)
        }
    }

    /**
     * The body is built by string templating, so languageId is inserted as is into the JSON.
     */
    private fun saveLanguageRemotely(languageId: String) {
        val request = HttpRequest()
        request.method = HttpMethod.POST
        request.data = "{\"languageId\":\"$languageId\"}"
        request.contentType = ContentType.TEXT_JSON

        val loader = HTTPLoader()
        loader.load(DataRegistry.config.domain.toHostWithScheme() + "/moswrapperapi/setlanguage", request)
        // The cookie, the preference and the setting change only once response bytes arrive.
        loader.onBytes = {
            setCookieForLanguage(languageId)
        }
    }

    /**
     * Any user change, such as a login, re-applies the label for the stored language.
     */
    override fun onNameChanged(user: User, newValue: String) {
        val id = languageNames[DataRegistry.userSettings.languageId] ?: "1"
        currentPreference.onChanged(id, ModuleName.MembersMenuModule)
    }

    /**
     * This undoes the addDelegate call made on the first child build.
     */
    override fun onDetachStem() {
        DataRegistry.user.removeDelegate(this)
        super.onDetachStem()
    }
}
