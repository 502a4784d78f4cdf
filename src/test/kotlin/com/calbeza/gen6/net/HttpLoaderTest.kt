package com.calbeza.gen6.net

import android.app.Application
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HttpLoaderTest {

    private val server = StandInServer(StandInServer.defaultDataDir()).start()

    @After
    fun stop() = server.stop()

    @Test
    fun getWithQueryAndPostWithBodyReachTheServer() {
        var strings: String? = null
        HTTPLoader().apply {
            onBytes = { strings = String(it, Charsets.UTF_8) }
            load("${server.httpUrl()}/applanguageapi/getdata", HttpRequest(urlVariables = QueryParams().apply { put("lid", "2") }))
        }
        assertTrue(awaitOnMain { strings }!!.contains("Anmelden"))

        var answer: Pair<Int, String>? = null
        HTTPLoader().apply {
            onResponse = { bytes, response -> answer = response.code to String(bytes, Charsets.UTF_8) }
            load("${server.httpUrl()}/api/1/clienterrors/android",
                HttpRequest(HttpMethod.POST, ContentType.TEXT_JSON, "{\"errors\":[{\"m\":\"a\"},{\"m\":\"b\"}]}"))
        }
        assertEquals(200 to "{\"received\":2}", awaitOnMain { answer })
        val received = server.await({ it.path == "/api/1/clienterrors/android" }, 1000)
        assertEquals("POST", received.method)
    }

    @Test
    fun httpErrorStatusReachesOnErrorAndIsLoggedUnlessIgnored() {
        fun errorsLogged() = InfoReporter.logs[LogGroup.GEN6_ENTRY].orEmpty().count { it.contains("HTTPLoader received error") }

        for (ignore in listOf(false, true)) {
            val loggedBefore = errorsLogged()
            var error: String? = null
            var status: Int? = null
            HTTPLoader().apply {
                onError = { error = it }
                onFailure = { _, body, response -> status = response?.code; assertEquals(0, body?.size) }
                // No session cookie: the balance endpoint refuses.
                load("${server.httpUrl()}/balancedataapi/pullbalance", HttpRequest(ignoreHttpErrors = ignore))
            }
            assertEquals(401, awaitOnMain { status })
            assertTrue(error != null)
            assertEquals(if (ignore) loggedBefore else loggedBefore + 1, errorsLogged())
        }
    }
}
