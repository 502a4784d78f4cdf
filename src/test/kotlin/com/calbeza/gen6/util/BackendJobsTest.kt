package com.calbeza.gen6.util

import android.app.Application
import com.calbeza.gen6.config.ConfigWatcher
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.net.awaitOnMain
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.mainScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

/** The core jobs that talk to the backend, each through the app's own classes, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendJobsTest {
    private lateinit var server: StandInServer

    private fun awaitPath(path: String, timeoutMs: Long = 15_000) = server.await({ it.path == path }, timeoutMs)

    @Before fun setUp() {
        server = startStandIn()
        DataRegistry.validator.endFrame()
    }

    @After fun tearDown() {
        server.stop()
        logOut()
        ErrorReporter.sink = null
    }

    @Test
    fun errorReportsAreBatchedIntoOnePost() {
        ErrorReporter.sink = ErrorBatcher()
        ErrorReporter.trace("first failure")
        ErrorReporter.trace("second failure", "screen: home")

        val hit = awaitPath("/api/1/clienterrors/android")!!
        assertEquals("POST", hit.method)
        val errors = JSONObject(hit.body).getJSONArray("errors")
        assertEquals(setOf("first failure", "second failure"), (0 until errors.length()).map { errors.getJSONObject(it).getString("message") }.toSet())
    }

    @Test
    fun countersAreSentOnlyWhileLoggingIsEnabled() {
        val flags = Stem().apply { data[HashedValue.counterLoggingEnabledKey] = "0" }
        DataRegistry.configHolder = ConfigWatcher().apply { stem = flags }
        CounterLogger.increment(CounterKey.UsedSwipe)
        assertNull(awaitPath("/uicountersapi/increment", 10_500))

        // The counts held while disabled go out with the next batch once enabled.
        flags.data[HashedValue.counterLoggingEnabledKey] = "1"
        CounterLogger.increment(CounterKey.UsedSwipe)
        CounterLogger.logJson(BlobKey.AppInfo, "{\"v\":1}")
        val counted = awaitPath("/uicountersapi/increment")!!
        assertEquals("GET", counted.method)
        assertEquals("2", counted.query["usa"])
        val group = JSONObject(awaitPath("/uicountersapi/group")!!.body)
        assertEquals("aia", group.getString("n"))
        assertEquals(1, group.getJSONObject("kv").getInt("v"))
        DataRegistry.configHolder = null
    }

    @Test
    fun preferencesAreStoredAndSentWhenLoggedIn() {
        UserPreferences.initialize(RuntimeEnvironment.getApplication())
        val key = StringPreferenceKey.FAVOURITED_COMPETITION
        UserPreferences.putStringList(key, arrayListOf("local"))
        logIn(server)
        UserPreferences.putStringList(key, arrayListOf("a", "b"))

        assertEquals("[a, b]", UserPreferences.getStringPref(key))
        assertEquals("${key.value}=a,b", awaitPath("/userpreferencesapi/update")!!.body)
        assertEquals(1, server.records().count { it.path == "/userpreferencesapi/update" })
        // Each value goes out URL encoded, so an "&" in one does not split the form.
        UserPreferences.putStringList(key, arrayListOf("a&b", "c"))
        assertEquals("${key.value}=a%26b,c", server.await({ it.path == "/userpreferencesapi/update" && it.body != "${key.value}=a,b" }, 15_000)!!.body)
    }

    @Test
    fun languageStringsReachObservers() {
        DataRegistry.userSettings.languageId = "2"
        var seen: String? = null
        val observer = object : ValueObserver { override fun onValueChanged(newValue: String) { seen = newValue } }
        // LanguageResources keeps a registry for every module sent, the header's strings under "HeaderModule".
        ObserverRegistry.instances.getOrPut("HeaderModule") { ObserverRegistry() }.observe("login", observer) { it.uppercase() }

        LanguageResources.restoreFromPreviousSession()

        assertEquals("2", awaitPath("/applanguageapi/getdata")!!.query["lid"])
        assertEquals("ANMELDEN", awaitOnMain { seen })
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
        logIn(server)
        val service = BalanceService()
        var got: BalanceData? = null
        service.addDelegate(object : BalanceDelegate { override fun onBalanceChanged(data: BalanceData) { got = data } })

        service.refresh()

        awaitOnMain { got }
        assertEquals("125.50", got!!.balance)
        assertEquals("2.00", got!!.openBets)
        assertEquals(true, awaitPath("/balancedataapi/pullbalance")!!.query.containsKey("rn"))
    }
}

/** A crash stored by the last run is posted at the next start; a crash of this run, its stack two frames deep, is reported. */
@RunWith(RobolectricTestRunner::class)
class CrashReportAtNextStartTest {
    init { UserPreferences.putStringPref(StringPreferenceKey.CRASH_CALL_STACK, "Error Message: last run") }
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun storedCrashIsPostedAtStartAndAShortStackIsReported() {
        start.mainScreen()
        assertEquals("Error Message: last run", start.await { start.server.records().firstOrNull { it.path == "/api/1/clienterrors/android/appcrash" } }!!.body)
        assertNotNull(start.await { UserPreferences.getStringPref(StringPreferenceKey.CRASH_CALL_STACK)?.takeIf { it.isEmpty() } })

        val crash = IllegalStateException("two frames").apply { stackTrace = stackTrace.sliceArray(0..1) }
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertNotNull(start.await(15_000) { start.server.records().firstOrNull { it.path == "/api/1/clienterrors/android" && "two frames" in it.body } })
    }
}
