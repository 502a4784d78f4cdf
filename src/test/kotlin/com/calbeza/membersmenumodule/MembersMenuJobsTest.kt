package com.calbeza.membersmenumodule

import android.app.Application
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.OddsFormat
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.net.awaitOnMain
import com.calbeza.gen6.util.logIn
import com.calbeza.gen6.util.logOut
import com.calbeza.gen6.util.startStandIn
import com.calbeza.headermodule.HeaderView2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

/** Members menu jobs, logged in against the stand-in backend: the menu the header opens, and the rules its tabs and settings rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MembersMenuJobsTest {
    private lateinit var server: StandInServer
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        server = startStandIn()
        logIn(server)
    }

    @After fun tearDown() {
        server.stop()
        logOut()
        DataRegistry.user.oddsFormat = OddsFormat.Fractional
    }

    /** A stem whose children carry the given attribute values, one map a child. */
    private fun stemOf(vararg children: Map<HashedValue, String>) = Stem().apply {
        children.forEach { values -> addStemFromData(AttributeSet().apply { values.forEach { (k, v) -> this[k] = v } }) }
    }

    @Test
    fun tabsShowTheViewTheirSyCodeNames() {
        val tabs = stemOf(mapOf(HashedValue.syCode to "4"), mapOf(HashedValue.syCode to "1"))
        val menu = TabMenuView(context, object : MenuItemListener2 {
            override fun onItemOpened() {}
            override fun onItemClosed() {}
        })
        menu.onTabSelected(tabs.visibleChildren[0])
        assertTrue(menu.content is StemContentView)
        menu.onTabSelected(tabs.visibleChildren[1])
        assertTrue(menu.content is OddsPanel)

        // The settings tab builds each row from its SY code; an unknown code still gets a plain row.
        val settings = stemOf(mapOf(HashedValue.syCode to "3"), mapOf(HashedValue.syCode to "99"))
        val content = StemContentView(context)
        assertTrue(content.createChildInstance(settings.visibleChildren[0]) is OddsPreferenceItem)
        assertTrue(content.createChildInstance(settings.visibleChildren[1]) is MembersMenuItem)
    }

    @Test
    fun oddsFormatChoiceIsSavedAndApplied() {
        val options = stemOf(
            mapOf(HashedValue.id to "1", HashedValue.label to "fractional"),
            mapOf(HashedValue.id to "2", HashedValue.label to "decimal"))
        val item = OddsPreferenceItem(context).apply { stem = options; onCreateChildren() }

        item.onStemChanged(options.visibleChildren[1])

        val sent = awaitOnMain { server.records().firstOrNull { it.path == "/moswrapperapi/setoddspreference" } }
        assertEquals("{\"oddsPreferenceId\":\"2\"}", sent?.body)
        assertEquals(OddsFormat.Decimal, DataRegistry.user.oddsFormat)
        assertEquals("2", CookieRepository.instance.getCookieValue("aps03", "oty"))
    }
}
