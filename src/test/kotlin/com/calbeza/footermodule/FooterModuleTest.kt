package com.calbeza.footermodule

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.calbeza.cardstack.WebCard
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.OddsFormat
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.ScrollWebView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.pushnotificationslib.post
import com.calbeza.startupmodule.Startup
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The footer under the home page, from the app's start at 360x640; one class a job (fresh process each). */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class UnderAPage {
    // The home page's website configuration (the push connection and its clock), then the main screen.
    internal val start = Startup().apply { networkUp(); pageSendsWebsiteConfig() }
    internal val footer: FooterModule
    @After fun stop() = start.server.stop()

    init {
        // The home page loaded: its web view takes the footer, which builds its rows from #FO#.
        start.homePage()
        footer = start.await { start.find<FooterModule>()?.takeIf { one<FooterModule.OddsSelector>() != null } }!!
    }

    /**
     * A finger on [row] of the footer: DOWN, then UP, sent to the page's web view at the row's centre (Robolectric's
     * WebView stays 0x0, so the window's own dispatch would not reach it; the web view hands them to the child there).
     */
    internal fun touch(row: View) {
        val web = (footer as View).parent as ScrollWebView
        val at = IntArray(2).also { row.getLocationInWindow(it) }
        val origin = IntArray(2).also { web.getLocationInWindow(it) }
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            web.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), it,
                at[0] - origin[0] + row.width / 2f, at[1] - origin[1] + row.height / 2f, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Touches the section's title: its rows show below it, the link among them. */
    internal fun openSection(): FooterModule.LinkFooterItem {
        touch(one<FooterModule.Section.AccordionButton>()!!)
        assertNotNull(start.await { one<FooterModule.Section.AccordionContainer>()?.takeIf { it.isShown && it.y > 0f } })
        return one<FooterModule.LinkFooterItem>()!!
    }

    internal inline fun <reified T> one(): T? = start.views(start.activity.window.decorView).filterIsInstance<T>().firstOrNull()

    /** Opens a picker and picks the row named [label] in its popup list; the cross closes it. */
    internal fun pick(opener: ValidatedLayout, label: String) {
        touch(opener)
        start.finger(start.await { start.views(start.activity.window.decorView).filterIsInstance<FooterItem.FooterLabel>()
            .firstOrNull { it.stem?.data?.getString(HashedValue.text) == label } }!!)
        start.finger(one<FooterView.FooterHeader>()!!.cross)
        assertNotNull(start.await { Unit.takeIf { one<FooterView>() == null } })
    }
}

@RunWith(RobolectricTestRunner::class)
class FooterModuleTest : UnderAPage() {
    @Test
    fun sectionsAreBuiltByTypeAndALinkOpensItsPage() {
        assertEquals(720, footer.right - footer.left) // the page's width: 360 at xhdpi
        val link = openSection()
        assertEquals(one<FooterModule.Section.AccordionContainer>(), link.parent)
        touch(link)
        // The link opens in a page card: the site's host ("www" swapped for the link's subdomain) and the link's path.
        val card = start.await { start.find<WebCard>() }!!
        assertEquals(start.server.httpUrl().trimEnd('/') + "/contact", card.url)
        assertEquals(card.url, start.await { card.webView?.let { shadowOf(it.webview).lastLoadedUrl } })
    }
}

@RunWith(RobolectricTestRunner::class)
class FooterLanguageTest : UnderAPage() {
    @Test
    fun languagePickerChangesTheLanguageAndReloadsTheTexts() {
        pick(one<FooterModule.LanguageSelector>()!!, "Deutsch")
        assertEquals("2", DataRegistry.userSettings.languageId)
        assertNotNull(start.showing("Sprache")) // the footer's own strings, loaded in German
    }
}

@RunWith(RobolectricTestRunner::class)
class FooterOddsTest : UnderAPage() {
    @Test
    fun oddsPickerChangesTheOddsFormatThePagesAreGiven() {
        pick(one<FooterModule.OddsSelector>()!!, "Decimal")
        assertEquals(OddsFormat.Decimal, DataRegistry.userSettings.oddsFormat)
        assertEquals(OddsFormat.Decimal, DataRegistry.user.oddsFormat) // what MainScreen gives the pages
    }
}

@RunWith(RobolectricTestRunner::class)
class FooterClockTest : UnderAPage() {
    @Test
    fun clockShowsThePushServersTimeAndTheTimeZone() {
        // A members page (in a card: the footer's link) reports the customer's time zone.
        touch(openSection())
        start.await { start.find<WebCard>() }!!.webView!!.post(NativeEvent.Members, """{"message":"NAV_MEMBERS","timeZone":3}""")
        // The push server's __time (London, now), in the site's clock format (TIME_FORMAT 1: 12 hours).
        val london = SimpleDateFormat("h:mm", Locale.UK).apply { timeZone = TimeZone.getTimeZone("Europe/London") }
        val now = System.currentTimeMillis()
        val times = (-1..1).map { london.format(Date(now + it * 30_000)) }
        val clock = start.await { one<FooterModule.ClockView>()?.takeIf { c -> times.any { c.timeText.text.startsWith("$it ") } && c.dateText.text == "3" } }
        assertNotNull(clock)
    }
}

@RunWith(RobolectricTestRunner::class)
class MembersPageSettingsTest : UnderAPage() {
    @Test
    fun membersPageGivesItsLanguageTimeZoneAndOddsTogether() {
        touch(openSection())
        start.await { start.find<WebCard>() }!!.webView!!.post(NativeEvent.Members, """{"message":"NAV_MEMBERS","languageId":1,"timeZone":3,"oddsDisplay":2}""")
        assertNotNull(start.await { Unit.takeIf { DataRegistry.user.timeZoneName == "3" && DataRegistry.userSettings.oddsFormat == OddsFormat.Decimal } })
    }
}
