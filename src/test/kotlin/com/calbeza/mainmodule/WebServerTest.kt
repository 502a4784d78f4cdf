package com.calbeza.mainmodule

import android.app.Application
import com.calbeza.gen6.config.FeatureConfig
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.net.awaitOnMain
import com.calbeza.gen6.util.startStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

// The framework's Application, not the app's own, so that the app's start does not run beside the test.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebServerTest {

    @After
    fun tearDown() = stopServer()

    @Test
    fun proxyServesCardPageFromConfiguredDomain() {
        // Stand-in origin on a free loopback port; the app reaches it through its domain setting.
        val origin = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val requestLine = AtomicReference<String>()
        thread {
            origin.accept().use { socket ->
                val reader = socket.getInputStream().bufferedReader()
                requestLine.set(reader.readLine())
                while (!reader.readLine().isNullOrEmpty()) { }
                socket.getOutputStream().write(
                    "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: 11\r\nConnection: close\r\n\r\n<p>home</p>".toByteArray())
            }
        }
        DataRegistry.config = FeatureConfig(null, URL("http://127.0.0.1:${origin.localPort}"), "", arrayListOf(), arrayListOf())

        startServer()

        // A card's web view asks the in-app proxy; the proxy's loader answers on the main looper.
        val page = fetch("/HO/page")

        assertEquals("GET /HO/page HTTP/1.1", requestLine.get())
        assertEquals("200 <p>home</p>", page)
        origin.close()
    }

    @Test
    fun gen6proxyForwardsTheUrlAndKeepsItUntilTheCacheIsCleared() {
        val server = startStandIn()
        startServer()
        val origin = "${server.httpUrl()}/appconfigapi/gen6/android/1/customurls/"
        val proxied = "/gen6proxy/?cache=true&url=" + URLEncoder.encode(origin, "UTF-8")
        fun originHits() = server.records().count { it.path == "/appconfigapi/gen6/android/1/customurls/" }

        val first = fetch(proxied)!!
        assertTrue(first, first.startsWith("200 {\"flags\""))
        assertEquals(first, fetch(proxied))
        assertEquals(1, originHits())

        assertEquals("200 ", fetch("/gen6cacheclear/"))
        assertEquals(first, fetch(proxied))
        assertEquals(2, originHits())
        server.stop()
    }

    /** Asks the in-app proxy from another thread, running the main looper until it answers: "status body". */
    private fun fetch(path: String): String? {
        val page = AtomicReference<String>()
        thread {
            repeat(50) {
                try {
                    val connection = URL("http://localhost:4365$path").openConnection() as HttpURLConnection
                    page.set("${connection.responseCode} " + connection.inputStream.bufferedReader().readText())
                    return@thread
                } catch (e: java.io.IOException) {
                    Thread.sleep(100)
                }
            }
        }
        return awaitOnMain { page.get() }
    }
}
