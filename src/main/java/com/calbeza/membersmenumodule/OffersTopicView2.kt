/*
 * Shows the offers tab of the members menu, with a badge that appears when an offer is flagged as
 * new. The tab is hidden when the config's comma-separated country list lacks the user's country.
 * Otherwise it shows only when the user is logged in and the stored preference is on.
 * createChildren registers for config updates under the update key, builds the layout, and later
 * attaches the offers stem and checks the badge. An update carrying the key sets needsRefresh, so
 * the next onCreateChildren recomputes visibility once. A tap rechecks the badge later and
 * notifies the delegate at once.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.applicationpreferences.MOSUserPreferences
import com.calbeza.gen6.config.UpdateDelegate
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.afterLayout
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance

internal class OffersTopicView2(context: Context) : LayoutContainer(context), StemAware, TopicView, UpdateDelegate {

    private var textView = MyOffersItem(context)

    /**
     * Statuses that make a child eligible for the new badge.
     */
    private val offerStatusCodes = arrayOf("1", "2", "3")

    override var delegate: MembersMenuListener3? = null

    override var padding = 0f
    /**
     * Starts true so that the first onCreateChildren computes visibility.
     */
    private var needsRefresh = true

    private val newBadge: HiddenSpacerIcon = HiddenSpacerIcon(context)
    private var showNew: Boolean = false
        set(value) {
            // The badge's visibility is touched only on a change; the field is assigned
            // regardless.
            if (field != value) {
                newBadge.visible = value
            }
            field = value
        }

    override var topicId: String? = ""

    private fun refreshNewState() {
        // With no stem, showNew keeps its current value.
        this.stem?.let {
            it.visibleChildren.forEach {
                val status = it.data.getString(HashedValue.status1)
                if (status != null && offerStatusCodes.contains(status)) {
                    // The first matching child wins and returns early, so notifyPather and
                    // invalidateGraphics run only on the true path.
                    if (it.data.getString(HashedValue.showNewKey()) == "1") {
                        showNew = true
                        notifyPather()
                        invalidateGraphics()
                        return
                    }
                }
            }

            // For example, children with status "4", or with status "2" and flag "0", leave this
            // false.
            showNew = false
        }
    }

    private fun updateVisibility() {
        notifyPather()

        DataRegistry.configHolder?.let {
            // An empty value skips the country check entirely.
            it.getString(HashedValue.updateKey()).takeIf { it.isNotEmpty() }?.let {
                val countryData = DataRegistry.userSettings.countryCode.toByteArray()
                // If the config holds a country list and the user's country code is not in it, the tab is
                // hidden. It returns before preferences are read.
                if (!containsCountry(it.toByteArray(), countryData)) {
                    visible = false
                    includeInLayout = false
                    return
                }
            }
        }

        // Cached preferences first, then the stored JSON, else a fresh instance.
        val preferencesKey = MOSUserPreferences::class.qualifiedName
        val storedPreferences: JsonSerializable = if (preferencesKey == null) {
            MOSUserPreferences::class.createInstance()
        } else {
            val cached = UserPreferences.additionalPreferencesMap[preferencesKey] as JsonSerializable?
            if (cached != null) {
                cached as MOSUserPreferences
            } else {
                val json = UserPreferences.userPrefs?.getString(preferencesKey, null)
                val loaded: JsonSerializable = if (json != null) {
                    try {
                        Gson().fromJson(json, object : TypeToken<MOSUserPreferences>() {}.type)
                    } catch (e: Exception) {
                        MOSUserPreferences::class.createInstance()
                    }
                } else {
                    MOSUserPreferences::class.createInstance()
                }
                UserPreferences.additionalPreferencesMap[preferencesKey] = loaded
                loaded
            }
        }
        val preferences = storedPreferences as MOSUserPreferences
        // Both the logged-in state and the user preference must be on for the tab to show.
        val showOffers = DataRegistry.user.isLoggedIn && preferences.isDisplaySportsMyOffers

        visible = showOffers
        includeInLayout = showOffers
    }

    // Checks whether countryData is one of the comma-separated entries of offerData.
    private fun containsCountry(offerData: ByteArray, countryData: ByteArray): Boolean {
        // For "GB,IE" and "IE", the token "GB" fails at the comma, and "IE" matches at the last
        // byte. The comparison is byte-exact, so "GB, IE" yields " IE" and fails. A trailing comma
        // is checked in the comma branch.
        var token = ByteArray(0)
        for (i in offerData.indices) {
            val value = offerData[i]
            if (value == ','.code.toByte()) {
                if (token.contentEquals(countryData)) {
                    return true
                }
                token = ByteArray(0)
            } else {
                token += value
                if (i == offerData.size - 1 && token.contentEquals(countryData)) {
                    return true
                }
            }
        }
        return false
    }

    /*
    Start of StemAware interface.
     */
    override var stem: Stem? = null
        set(value) {
            // Moves the delegate registration from the old stem to the new one; assigning the same
            // stem removes it and then adds it back.
            field?.apply { this.removeDelegate(this@OffersTopicView2) }
            field = value
            value?.apply { this.addDelegate(this@OffersTopicView2) }
        }

    /*
    End of StemAware interface.
     */

    override fun onStemRefresh() {
        super<StemAware>.onStemRefresh()
    }

    override fun onDetachStem() {
        super<StemAware>.onDetachStem()
    }

    override fun onStemAdded(stem: Stem, insertStem: Stem) {
        // Both stem additions and attribute changes re-run the new-badge scan.
        refreshNewState()
    }

    override fun onStemRemoved(stem: Stem) {
        super<StemAware>.onStemRemoved(stem)
    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        refreshNewState()
    }

    override fun onUpdate(stem: Stem, updateData: AttributeSet) {
        // Only updates carrying the update key force a refresh; updateVisibility then reads
        // configHolder afresh.
        if(null != updateData.getString(HashedValue.updateKey())) {
            needsRefresh = true
            markNeedsCreate()
        }
    }

    override fun clear3() {
        textView.textFormat = MembersMenuTabBar.boldStyle
    }

    override fun refresh() {
        textView.textFormat = MembersMenuTabBar.regularStyle
    }

    override fun onStemCleared() {
        // Only the config delegate is removed here; super is not called and the stem is not
        // cleared.
        DataRegistry.configHolder?.removeDelegate(HashedValue.updateKey(), this)
    }

    override fun createChildren() {
        clipsToBounds = false
        DataRegistry.configHolder?.addDelegate(HashedValue.updateKey(), this)

        layout = afterLayout(horizontalLayout(centerVertically = true)) {
            val textBounds = textView.formatter

            // The text is assumed centred. With width 100 and text 60, the badge sits at x=83 and
            // padding is 20.
            newBadge.x = (width - textBounds.width) / 2 + textBounds.width + 3
            newBadge.y = 10f

            padding = (width - textBounds.width) / 2
        }

        markTransparent()

        textView.height = 50f
        appendChild(textView)

        refresh()

        appendChild(newBadge)

        // Deferred, so the stem lookup and the first badge check run after createChildren returns.
        DataRegistry.validator.invokeLater {
            stem = DataRegistry.stemStore.getStem(MenuTopic.OFFERSTOPIC.value)
            refreshNewState()
        }
    }

    /**
     * The delegate is notified before the deferred refresh, so it sees the previous showNew.
     */
    override var tapHandler: ((TapEvent) -> Unit)? = {
        DataRegistry.validator.invokeLater { refreshNewState() }
        delegate?.onStateChanged(this)
    }

    override fun onCreateChildren() {
        if (needsRefresh) {
            // The flag is cleared first, so visibility is recomputed once per flagged update.
            needsRefresh = false
            updateVisibility()
        }
    }
}
