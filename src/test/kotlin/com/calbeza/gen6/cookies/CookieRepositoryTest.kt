package com.calbeza.gen6.cookies

import android.app.Application
import android.webkit.CookieManager
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.util.TestBackend
import com.calbeza.gen6.util.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CookieRepositoryTest {

    @Test
    fun sessionCookieIsKeptAcrossRunsAndMirroredIntoTheWebView() {
        val backend = TestBackend()
        val context = RuntimeEnvironment.getApplication()
        val repo = CookieRepository.instance
        repo.init(context)
        repo.activeDomain = URL("http://127.0.0.1:8080")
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
        backend.stop()
    }

    @Test
    fun cookieSetByTheBackendIsSentOnTheNextRequest() {
        val backend = TestBackend()
        CookieRepository.instance.init(RuntimeEnvironment.getApplication())
        backend.setCookies["/first"] = "bs=42; Path=/"
        HTTPLoader().load("${backend.url}/first", HttpRequest())
        backend.await("/first")
        idleUntil { CookieRepository.instance.getCookieValue("bs", domain = URL(backend.url)) != null }

        HTTPLoader().load("${backend.url}/second", HttpRequest())
        assertEquals("bs=42", backend.await("/second").cookie)
        backend.stop()
    }
}
