package com.calbeza.membersmenumodule

import com.calbeza.activitylimitmodule.loggedInHome
import com.calbeza.applicationpreferences.BalancePreferences
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.headermodule.awaitView
import com.calbeza.headermodule.tagged
import com.calbeza.startupmodule.Startup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings tab of the members menu the header opens: each choice is sent to its endpoint; balance visibility is kept per user. */
@RunWith(RobolectricTestRunner::class)
class MembersMenuSettingsTest {
    private val start = Startup().apply { loggedInHome() } // the customer's sports configuration: inactivity time 20
    @After fun stop() = start.server.stop()

    private fun sent(path: String) = start.await { start.server.records().firstOrNull { it.path == path } }?.body

    @Test
    fun languageTimeZoneAndInactivityAreSentAndBalanceVisibilityIsKept() {
        start.tap(start.tagged("hob")!!)
        val menu = start.awaitView<TabMenuView>()!!
        val tabs = start.await { DataRegistry.stemStore.getStem(MenuTopic.TOPIC.value)?.visibleChildren?.takeIf { it.isNotEmpty() } }!!
        menu.onTabSelected(tabs.first { it.data[HashedValue.syCode] == "4" })

        start.awaitView<LanguageSelectionItem>()!!.let { it.onStemChanged(it.stem!!.visibleChildren[0]) } // the customer's is 2
        assertEquals("{\"languageId\":\"1\"}", sent("/moswrapperapi/setlanguage"))
        start.find<TimezoneSettingsItem>()!!.let { it.onStemChanged(it.stem!!.visibleChildren[1]) }
        assertEquals("{\"timezoneId\":\"21\"}", sent("/moswrapperapi/settimezone"))
        // The picker opens on the option of the user's inactivity time (20 minutes), then saves the other.
        start.find<InactivityTimeDropdown>()!!.let { start.tap(it); assertNotNull(start.awaitView<MembersMenuView2>()); it.onStemChanged(it.stem!!.visibleChildren[1]) }
        assertEquals("{\"maximumInactivityTime\":\"60\"}", sent("/moswrapperapi/setmaximuminactivitytime"))

        start.tap(start.find<BalanceSwitchView>()!!.children.last() as ValidatedLayout)
        assertFalse((UserPreferences.additionalPreferencesMap[BalancePreferences::class.qualifiedName] as BalancePreferences).isEnabledForCurrentUser)
    }
}
