package com.calbeza.gen6.cookies

import android.app.Application
import android.webkit.CookieManager
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.awaitOnMain
import com.calbeza.gen6.util.logOut
import com.calbeza.gen6.util.startStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.Endpoint
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CookieRepositoryTest {
    @After fun tearDown() = logOut()

    @Test
    fun sessionCookieIsKeptAcrossRunsAndMirroredIntoTheWebView() {
        val server = startStandIn()
        val context = RuntimeEnvironment.getApplication()
        val repo = CookieRepository.instance
        repo.init(context)
        repo.activeDomain = URL(server.httpUrl())
        repo.setSessionId("abc123")
        repo.setUqid("u9")
        assertEquals("abc123", repo.getSessionIdCookie())
        assertEquals("u9", repo.getCookieValue("usdi", "uqid"))
        assertTrue(CookieManager.getInstance().getCookie("localhost").contains("pstk=abc123"))

        // A new run: the WebView starts empty and the repository reloads its store from preferences.
        CookieManager.getInstance().removeAllCookies(null)
        repo.init(context)
        assertEquals("abc123", repo.getSessionIdCookie())
        assertTrue(CookieManager.getInstance().getCookie("localhost").contains("pstk=abc123"))
        server.stop()
    }

    @Test
    fun cookieSetByTheBackendIsSentOnTheNextRequest() {
        val server = startStandIn()
        server.register("GET", "/test/set", Endpoint { _, _ -> Endpoint.Response.status(200, "ok").header("Set-Cookie", "bs=42; Path=/") }, "")
        server.register("GET", "/test/echo", Endpoint { request, _ -> Endpoint.Response.status(200, request.cookies["bs"] ?: "none") }, "")
        CookieRepository.instance.init(RuntimeEnvironment.getApplication())
        HTTPLoader().load("${server.httpUrl()}/test/set", HttpRequest())
        awaitOnMain { CookieRepository.instance.getCookieValue("bs", domain = URL(server.httpUrl())) }

        var echoed: String? = null
        HTTPLoader().apply { onBytes = { echoed = String(it) } }.load("${server.httpUrl()}/test/echo", HttpRequest())
        assertEquals("42", awaitOnMain { echoed })
        server.stop()
    }
}
