package com.calbeza.membersmenumodule

import com.calbeza.applicationpreferences.BalancePreferences
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.headermodule.awaitView
import com.calbeza.headermodule.startApp
import com.calbeza.headermodule.tagged
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings tab of the members menu the header opens: each choice is sent to its endpoint; balance visibility is kept per user. */
@RunWith(RobolectricTestRunner::class)
class MembersMenuSettingsTest {
    private val start = startApp(loggedIn = true)
    @After fun stop() = start.server.stop()

    private fun sent(path: String) = start.await { start.server.records().firstOrNull { it.path == path } }?.body

    @Test
    fun languageTimeZoneAndInactivityAreSentAndBalanceVisibilityIsKept() {
        start.tap(start.tagged("hob")!!)
        val menu = start.awaitView<TabMenuView>()!!
        val tabs = start.await { DataRegistry.stemStore.getStem(MenuTopic.TOPIC.value)?.visibleChildren?.takeIf { it.isNotEmpty() } }!!
        menu.onTabSelected(tabs.first { it.data[HashedValue.syCode] == "4" })

        start.awaitView<LanguageSelectionItem>()!!.let { it.onStemChanged(it.stem!!.visibleChildren[1]) }
        assertEquals("{\"languageId\":\"2\"}", sent("/moswrapperapi/setlanguage"))
        start.find<TimezoneSettingsItem>()!!.let { it.onStemChanged(it.stem!!.visibleChildren[1]) }
        assertEquals("{\"timezoneId\":\"21\"}", sent("/moswrapperapi/settimezone"))
        start.find<InactivityTimeDropdown>()!!.let { it.onStemChanged(it.stem!!.visibleChildren[1]) }
        assertEquals("{\"maximumInactivityTime\":\"60\"}", sent("/moswrapperapi/setmaximuminactivitytime"))

        start.tap(start.find<BalanceSwitchView>()!!.children.last() as ValidatedLayout)
        assertFalse((UserPreferences.additionalPreferencesMap[BalancePreferences::class.qualifiedName] as BalancePreferences).isEnabledForCurrentUser)
    }
}
