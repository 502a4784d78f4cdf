package com.calbeza.gen6.util

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.calbeza.gen6.config.ConfigWatcher
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The core jobs that talk to the backend, each through the app's own classes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendJobsTest {
    private lateinit var backend: TestBackend

    @Before fun setUp() {
        backend = TestBackend()
        DataRegistry.validator.endFrame()
    }

    @After fun tearDown() {
        backend.stop()
        DataRegistry.user.isLoggedIn = false
        ErrorReporter.sink = null
    }

    @Test
    fun errorReportsAreBatchedIntoOnePost() {
        ErrorReporter.sink = ErrorBatcher()
        ErrorReporter.trace("first failure")
        ErrorReporter.trace("second failure", "screen: home")

        val hit = backend.await("/api/1/clienterrors/android")
        assertEquals("POST", hit.method)
        val errors = JSONObject(hit.body).getJSONArray("errors")
        assertEquals(setOf("first failure", "second failure"), (0 until errors.length()).map { errors.getJSONObject(it).getString("message") }.toSet())
    }

    @Test
    fun countersAreSentOnlyWhileLoggingIsEnabled() {
        val flags = Stem().apply { data[HashedValue.counterLoggingEnabledKey] = "0" }
        DataRegistry.configHolder = ConfigWatcher().apply { stem = flags }
        CounterLogger.increment(CounterKey.UsedSwipe)
        Thread.sleep(10_500)
        assertTrue(backend.hits.isEmpty())

        // The counts held while disabled go out with the next batch once enabled.
        flags.data[HashedValue.counterLoggingEnabledKey] = "1"
        CounterLogger.increment(CounterKey.UsedSwipe)
        CounterLogger.logJson(BlobKey.AppInfo, "{\"v\":1}")
        val counted = backend.await("/uicountersapi/increment")
        assertEquals("GET", counted.method)
        assertTrue(counted.uri, counted.uri.contains("usa=2"))
        val group = JSONObject(backend.await("/uicountersapi/group").body)
        assertEquals("aia", group.getString("n"))
        assertEquals(1, group.getJSONObject("kv").getInt("v"))
        DataRegistry.configHolder = null
    }

    @Test
    fun preferencesAreStoredAndSentWhenLoggedIn() {
        UserPreferences.initialize(RuntimeEnvironment.getApplication())
        val key = StringPreferenceKey.FAVOURITED_COMPETITION
        UserPreferences.putStringList(key, arrayListOf("local"))
        DataRegistry.user.isLoggedIn = true
        UserPreferences.putStringList(key, arrayListOf("a", "b"))

        assertEquals("[a, b]", UserPreferences.getStringPref(key))
        val hit = backend.await("/userpreferencesapi/update")
        assertEquals("${key.value}=a,b", hit.body)
    }

    @Test
    fun languageStringsReachObservers() {
        DataRegistry.userSettings.languageId = "7"
        backend.replies["/applanguageapi/getdata"] = """{"HeaderModule":{"login":"Log in"}}"""
        var seen: String? = null
        val observer = object : ValueObserver { override fun onValueChanged(newValue: String) { seen = newValue } }
        ObserverRegistry.forModule(ModuleName.HeaderModule).observe("login", observer) { it.uppercase() }

        LanguageResources.restoreFromPreviousSession()

        assertTrue(backend.await("/applanguageapi/getdata").uri.contains("lid=7"))
        idleUntil { seen != null }
        assertEquals("LOG IN", seen)
    }

    @Test
    fun languageStringsOfTheLastRunAreReplayedBeforeTheFetchAnswers() {
        UserPreferences.initialize(RuntimeEnvironment.getApplication())
        LanguageResources().onData("""{"FooterModule":{"help":"Help"}}""".toByteArray())
        UserPreferences.flushAdditionalPreferences()
        UserPreferences.additionalPreferencesMap.clear()
        ObserverRegistry.instances.clear()
        var seen: String? = null
        ObserverRegistry.forModule(ModuleName.FooterModule).observe("help", object : ValueObserver {
            override fun onValueChanged(newValue: String) { seen = newValue }
        })

        LanguageResources.restoreFromPreviousSession()
        assertEquals("Help", seen)
    }

    @Test
    fun balanceIsPulledAndPassedToDelegates() {
        DataRegistry.user.isLoggedIn = true
        backend.replies["/balancedataapi/pullbalance"] = "B$12.5$10$1$0$2$0$8$3$4"
        val service = BalanceService()
        var got: BalanceData? = null
        service.addDelegate(object : BalanceDelegate { override fun onBalanceChanged(data: BalanceData) { got = data } })

        service.refresh()

        assertTrue(backend.await("/balancedataapi/pullbalance").uri.contains("rn="))
        idleUntil { got != null }
        assertEquals("12.50", got!!.balance)
        assertEquals("4.00", got!!.settled)
        assertNull(got!!.extra)
    }
}
