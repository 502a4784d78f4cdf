package com.calbeza.footermodule

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.OddsFormat
import com.calbeza.gen6.navigation.NavigationListener
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.net.awaitOnMain
import com.calbeza.gen6.ui.LayoutItem
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TouchableView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.startStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The footer as the card stack builds it: FooterModule(context), attached, fed by the stand-in's #FO#. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FooterModuleTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val server = startStandIn()
    private val root = object : TouchableView(RuntimeEnvironment.getApplication()) { override var touchesBegan: () -> Unit = {} }

    @Before fun setUp() {
        DataRegistry.config.apiLocation = "/SportsBook.API/Web"
        ValidatedLayout.setDensityFromSystem()
        DataRegistry.validator.endFrame()
        root.onAttachedToParent()
        PopupManager.attachRoot(root)
    }

    @After fun stop() = server.stop()

    private fun footer(): FooterModule = FooterModule(context).also {
        root.appendChild(it)
        assertNotNull(awaitOnMain { all(it).firstOrNull { v -> v is FooterModule.OddsSelector } })
    }

    private fun all(item: LayoutItem): List<LayoutItem> = item.children.flatMap { listOf(it) + all(it) }

    private inline fun <reified T> find(): T = all(root).filterIsInstance<T>().first()

    private fun tap(view: ValidatedLayout) = view.tapHandler!!(TapEvent(Point2(0f, 0f), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0)))

    /** Opens a picker and taps the row named [label] in its popup list. */
    private fun pick(opener: ValidatedLayout, label: String) {
        tap(opener)
        val row = awaitOnMain { all(root).filterIsInstance<FooterItem.FooterLabel>().firstOrNull { it.stem?.data?.getString(com.calbeza.gen6.data.HashedValue.text) == label } }
        tap(row!!)
        FooterItem.tickVisible = false
        val menu = find<FooterView>()
        tap(find<FooterView.FooterHeader>().cross)
        // The cross closes the picker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(-1, root.indexOfChild(menu))
    }

    @Test
    fun sectionsAreBuiltByTypeAndALinkOpensItsPage() {
        footer()
        val opened = mutableListOf<String>()
        Navigator.addListener(object : NavigationListener { override fun onNavigated(pageData: String, flags: Int?) { opened += pageData } })
        val link = find<FooterModule.LinkFooterItem>()
        assertTrue(find<FooterModule.Section.AccordionContainer>().children.contains(link))
        tap(link)
        assertEquals(server.httpUrl().trimEnd('/') + "/contact", awaitOnMain { opened.firstOrNull() })
    }

    @Test
    fun languagePickerChangesTheLanguageAndReloadsTheTexts() {
        footer()
        pick(find<FooterModule.LanguageSelector>(), "Deutsch")
        assertEquals("2", DataRegistry.userSettings.languageId)
        assertEquals("2", server.await({ it.path == "/applanguageapi/getdata" }, 5000)?.query?.get("lid"))
    }

    @Test
    fun oddsPickerChangesTheOddsFormat() {
        footer()
        pick(find<FooterModule.OddsSelector>(), "Decimal")
        assertEquals(OddsFormat.Decimal, DataRegistry.userSettings.oddsFormat)
    }

    @Test
    fun clockShowsServerTimeAndTimeZone() {
        DataRegistry.user.timeZoneName = "GMT"
        footer()
        DataRegistry.util.setServerTime("20260316143000")
        val clock = awaitOnMain { all(root).filterIsInstance<FooterModule.ClockView>().firstOrNull { it.timeText.text.isNotEmpty() } }
        assertEquals("14:30 ", clock!!.timeText.text)
        assertEquals("GMT", clock.dateText.text)
    }
}
