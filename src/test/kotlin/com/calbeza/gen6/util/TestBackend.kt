package com.calbeza.gen6.util

import android.os.Looper
import com.calbeza.gen6.config.FeatureConfig
import com.calbeza.gen6.data.DataRegistry
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue

/** In-test backend on 127.0.0.1 (free port) until the stand-in in stubs/ exists; the app reaches it through DataRegistry.config. */
class TestBackend {
    data class Hit(val method: String, val uri: String, val body: String, val cookie: String? = null)

    val hits = LinkedBlockingQueue<Hit>()
    val replies = mutableMapOf<String, String>()
    val setCookies = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits.add(Hit(ex.requestMethod, ex.requestURI.toString(), ex.requestBody.readBytes().toString(Charsets.UTF_8), ex.requestHeaders.getFirst("Cookie")))
            setCookies[ex.requestURI.path]?.let { ex.responseHeaders.add("Set-Cookie", it) }
            val out = (replies[ex.requestURI.path] ?: "").toByteArray()
            ex.sendResponseHeaders(200, if (out.isEmpty()) -1 else out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        DataRegistry.config = FeatureConfig(null, URL("http://127.0.0.1:${server.address.port}"), "", arrayListOf(), arrayListOf())
    }

    /** Next request whose path starts with [path], running main-looper work while waiting. */
    fun await(path: String, timeoutMs: Long = 15_000): Hit {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            hits.firstOrNull { it.uri.startsWith(path) }?.let { hits.remove(it); return it }
            Thread.sleep(20)
        }
        throw AssertionError("no request to $path")
    }

    fun stop() = server.stop(0)
}

/** Runs main-looper work until [done] holds. */
fun idleUntil(timeoutMs: Long = 5_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
