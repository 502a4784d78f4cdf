package com.calbeza.footermodule

import android.webkit.WebView
import com.calbeza.cardstack.WebCard
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.OddsFormat
import com.calbeza.gen6.ui.NativeEvent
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

/** The footer under the home page, from the app's start; one class a job (fresh process each). */
abstract class UnderAPage {
    // The home page's website and sports configurations: the push connection (and its clock), then the main screen.
    internal val start = Startup().apply { networkUp(); pageSendsWebsiteConfig(); pageSendsSportsConfiguration() }
    internal val footer: FooterModule
    @After fun stop() = start.server.stop()

    init {
        // The home page finishes loading: its web view takes the footer, which builds its rows from #FO#.
        val web = start.find<WebView>()!!
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        footer = start.await { start.find<FooterModule>()?.takeIf { one<FooterModule.OddsSelector>() != null } }!!
    }

    internal inline fun <reified T> one(): T? = start.views(start.activity.window.decorView).filterIsInstance<T>().firstOrNull()

    /** Opens a picker and picks the row named [label] in its popup list; the cross closes it. */
    internal fun pick(opener: ValidatedLayout, label: String) {
        start.tap(opener)
        start.tap(start.await { start.views(start.activity.window.decorView).filterIsInstance<FooterItem.FooterLabel>()
            .firstOrNull { it.stem?.data?.getString(HashedValue.text) == label } }!!)
        start.tap(one<FooterView.FooterHeader>()!!.cross)
        assertNotNull(start.await { Unit.takeIf { one<FooterView>() == null } })
    }
}

@RunWith(RobolectricTestRunner::class)
class FooterModuleTest : UnderAPage() {
    @Test
    fun sectionsAreBuiltByTypeAndALinkOpensItsPage() {
        val link = one<FooterModule.LinkFooterItem>()!!
        assertEquals(one<FooterModule.Section.AccordionContainer>(), link.parent)
        start.tap(link)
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
        assertEquals("2", start.server.await({ it.path == "/applanguageapi/getdata" && it.query["lid"] == "2" }, 5000)?.query?.get("lid"))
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
        start.tap(one<FooterModule.LinkFooterItem>()!!)
        start.await { start.find<WebCard>() }!!.webView!!.post(NativeEvent.Members, """{"message":"NAV_MEMBERS","timeZone":3}""")
        // The push server's __time (London, now), in the site's clock format (TIME_FORMAT 1: 12 hours).
        val london = SimpleDateFormat("h:mm", Locale.UK).apply { timeZone = TimeZone.getTimeZone("Europe/London") }
        val now = System.currentTimeMillis()
        val times = (-1..1).map { london.format(Date(now + it * 30_000)) }
        val clock = start.await { one<FooterModule.ClockView>()?.takeIf { c -> times.any { c.timeText.text.startsWith("$it ") } && c.dateText.text == "3" } }
        assertNotNull(clock)
    }
}
