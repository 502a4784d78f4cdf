/*
 * Shows a dropdown of inactivity-timeout options taken from the stem's visible children, and posts
 * a new choice to the server when a logged-in user picks a different option. onCreateChildren
 * fills timeoutsByStem once and resolves the user's current option key. It then publishes that
 * option's label to currentPreference and registers for user token changes, which onDetachStem
 * undoes. A selection either goes to saveMaxInactivityTime, whose response callback applies the
 * new key and label, or falls through to the superclass. The map and
 * DataRegistry.user.maxInactivityKey are the shared state read by the tap handler and the token
 * callback.
 */
package com.calbeza.membersmenumodule

import android.content.Context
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

class InactivityTimeDropdown(context: Context) : PreferencePickerItem(context), UserChangeListener {

    /**
     * Stops a repeated onCreateChildren call from refilling the map or adding a second delegate
     * registration.
     */
    private var initialized = false
    /**
     * Maps each option key to its (label, timeout) pair, holding only options whose key, label and
     * timeout are all present.
     */
    private val timeoutsByStem : MutableMap<String, Pair<String?, Int?>> = mutableMapOf()

    /**
     * The popup opens only when the user's current key maps to an entry with a timeout, and that
     * timeout is passed to showPopup as a string.
     */
    override var tapHandler : ((TapEvent) -> Unit)? = { _ ->

        val currentStem = timeoutsByStem[DataRegistry.user.maxInactivityKey]
        val time = currentStem?.second

        if (time != null && timeoutsByStem.size > 0)
            showPopup(time.toString())
    }

    private fun saveMaxInactivityTime(arrayKey: String) {

        val request = HttpRequest()

        request.method = HttpMethod.POST

        // A key that has no entry in the map posts 1.
        val timeoutValue = timeoutsByStem[arrayKey]?.second ?: 1

        // For example, a timeout of 30 produces {"maximumInactivityTime":"30"}, so the number is
        // sent as a JSON string.
        request.data = "{\"maximumInactivityTime\":\"$timeoutValue\"}"
        request.contentType = ContentType.TEXT_JSON

        val loader = HTTPLoader()

        loader.load("${DataRegistry.config.domain.toHostWithScheme()}/moswrapperapi/setmaximuminactivitytime", request)
        // The stored key and the label change only in this response callback, not when the request
        // is sent.
        loader.onBytes = { data ->

            currentPreference?.onChanged(timeoutsByStem[arrayKey]?.first?:"20minutes", ModuleName.MembersMenuModule)
            DataRegistry.user.maxInactivityKey = arrayKey

            // Close the picker shortly after the new timeout has been applied
            after(2f) {
                popup?.let { PopupManager.removePopup(it) }

            }
        }

    }


    override fun onCreateChildren() {

        val stem = stem ?: return
        if (initialized) return

        val children = stem.visibleChildren

        for (child in children) {
            val key = child.data.getString(HashedValue.key)
            val value = child.data.getString(HashedValue.label)
            val timeout = child.data.getString(HashedValue.maximumInactivityTime)?.toInt()

            if (key != null && value != null && timeout != null) {
                timeoutsByStem[key] = Pair(value, timeout)
            }
        }

        // Until a save sets it, the user's key is the option whose timeout is the user's inactivity time.
        if (DataRegistry.user.maxInactivityKey == null) {
            // For example, if inactivityTimeout is "30" and an option's timeout is 30, that
            // option's key is stored. If no option matches, the key stays null.
            DataRegistry.user.maxInactivityKey = timeoutsByStem.entries.firstOrNull { it.value.second.toString() == DataRegistry.userSettings.inactivityTimeout }?.key
        }

        maxHeight = 264f

        // When the key has no entry, the label falls back to "20minutes".
        currentPreference?.onChanged(timeoutsByStem[DataRegistry.user.maxInactivityKey]?.first?:"20minutes", ModuleName.MembersMenuModule)

        // Token changes then refresh the shown label; onDetachStem removes this registration.
        DataRegistry.user.addDelegate(this)
        initialized = true
    }

    override fun onStemChanged(selectedStem: Stem) {
        val arrayKey = selectedStem.data.getString(HashedValue.key)

        // The save path does not call super, so the superclass does not handle this selection.
        // Reselecting the current key, or any selection while logged out, takes the superclass
        // path.
        if (DataRegistry.user.maxInactivityKey != arrayKey && DataRegistry.user.isLoggedIn) {
            saveMaxInactivityTime(arrayKey.toString())
        } else {
            super.onStemChanged(selectedStem)
        }
    }

    override fun onTokenChanged(user: User, newValue: String) {
        // Both arguments are ignored, and the label is re-read through the key held in
        // DataRegistry.
        currentPreference?.onChanged(timeoutsByStem[DataRegistry.user.maxInactivityKey]?.first?:"20minutes", ModuleName.MembersMenuModule)
    }

    override fun onDetachStem() {
        // Unregistering before super.onDetachStem keeps token changes from reaching a detached
        // dropdown.
        DataRegistry.user.removeDelegate(this)
        super.onDetachStem()
    }
}
