package com.calbeza.gen6.data

import android.app.Application
import com.calbeza.gen6.config.FeatureConfig
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.awaitOnMain
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SportsConfigurationTest {

    private val server = StandInServer(StandInServer.defaultDataDir()).start()

    @After
    fun stop() = server.stop()

    @Test
    fun configurationFillsUserSettingsLoggedOutAndForASession() {
        DataRegistry.config = FeatureConfig(null, URL(server.httpUrl()), "/SportsBook.API/Web", arrayListOf(), arrayListOf())
        val settings = DataRegistry.userSettings

        // The app's own reload, without a session cookie.
        SportsConfiguration.setInitialLoad(false)
        val loggedOut = SportsConfiguration().apply { reload() }
        awaitOnMain { loggedOut.parsed.takeIf { it } }
        assertEquals(listOf("1", "GBP", false, OddsFormat.Fractional, '.'),
            listOf(settings.languageId, settings.currencyCode, settings.loggedIn, settings.oddsFormat, settings.currencyDecimalSeparator))

        // The same endpoint with the session cookie answers that customer's settings.
        val loggedIn = SportsConfiguration()
        HTTPLoader().apply {
            listener = loggedIn
            load("${server.httpUrl()}/defaultapi/sports-configuration", HttpRequest(headers = mapOf("Cookie" to "pstk=st-7c1e5a0b")))
        }
        awaitOnMain { loggedIn.parsed.takeIf { it } }
        assertEquals(listOf("2", "EUR", true, OddsFormat.Decimal, ','),
            listOf(settings.languageId, settings.currencyCode, settings.loggedIn, settings.oddsFormat, settings.currencyDecimalSeparator))
    }
}
