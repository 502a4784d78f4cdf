/*
 * Runs a local HTTP server that answers each request in one of three ways: from an in-memory
 * cache, by fetching a proxied URL, or by loading the path from the configured domain. The reply
 * is written back as raw HTTP/1.1 bytes. route chooses the path in a fixed order: cache hit first,
 * then the proxy and cache-clear endpoints, and finally a WebServerRequest whose callbacks reply
 * through the responder. buildResponse turns each origin response into the bytes that are sent.
 * The server and cache are file-level state shared by all requests, and startServer sets up the
 * handler that feeds route.
 */
package com.calbeza.mainmodule

import android.net.Uri
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.cookies.copyForDomain
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.HttpRequest2
import com.calbeza.gen6.net.HttpResponse
import com.calbeza.gen6.net.HttpServer
import com.calbeza.gen6.net.HttpStatus
import com.calbeza.gen6.net.RequestResponder
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.reporting.log
import com.calbeza.gen6.util.CounterKey
import com.calbeza.gen6.util.CounterLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpCookie
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.zip.GZIPInputStream

private var server: HttpServer? = null

/**
 * Holds finished response bytes, headers included. Keys are the cache key that route computes, or
 * the full incoming URL for proxy replies. A hit is sent unchanged.
 */
private var cache = ByteCache()

private const val SPORTS_CONFIGURATION_PATH = "/sports-configuration"

fun startServer() {
    // Replaces the held server reference, so stopServer only stops the server started last.
    server = HttpServer().also {
        it.handler = { request, responder -> route(request, responder) }
        it.start(4365)
    }
}

fun stopServer() {
    server?.stop()
    server = null
}

private fun route(request: HttpRequest2, responder: RequestResponder) {
    if (request.url.isEmpty()) {
        // Error
        responder.cancel()
        return
    }

    val url = request.url
    // Every URL containing the sports configuration path shares one key. For example,
    // '/sports-configuration?a=1' and '/sports-configuration?a=2' read and write the same entry.
    val cacheKey = if (url.contains(SPORTS_CONFIGURATION_PATH)) SPORTS_CONFIGURATION_PATH else url

    // The cache is checked before the endpoints, so a proxy URL that was cached earlier is
    // answered without reaching proxyRequest.
    val cachedResponse = cache.getData(cacheKey)

    if (cachedResponse != null) {
        responder.sendBytes(cachedResponse)
        return
    }

    if (url.contains("/gen6proxy/")) {
        proxyRequest(request, responder, url)
        return
    }

    if (url.contains("/gen6cacheclear/")) {
        clearCacheAndRespond(request, responder)
        return
    }

    var possibleUrl = joinDomainAndPath(DataRegistry.config.domain.toString(), url)

    try {
        URL(possibleUrl)
    } catch (e: MalformedURLException) {
        try {
            val domainString = DataRegistry.config.domain.toString()
            // URLEncoder encodes the whole path, slashes and query included, as one component
            // before the URL is tried again. If that also fails, the request is cancelled.
            val encodedUrl = URLEncoder.encode(url, "utf-8")
            possibleUrl = URL(joinDomainAndPath(domainString, encodedUrl)).toString()
        } catch (e: UnsupportedEncodingException) {
            ErrorReporter.trace("could not parse URL", url)
            responder.cancel()
            return
        } catch (e: MalformedURLException) {
            ErrorReporter.trace("could not parse URL", url)
            responder.cancel()
            return
        }

    }

    request.url = possibleUrl

    // Referer always names the configured domain's scheme and host, never the local server.
    request.headers["Referer"] = DataRegistry.config.domain.toHostWithScheme()

    val proxiedRequest = WebServerRequest()
    // Every path through this callback either sends bytes or cancels the responder.
    proxiedRequest.onComplete = complete@{ data, r ->

        var fd = data

        try {

            var finalData: ByteArray
            // Built from the raw data before any decompression, with Set-Cookie Domain attributes
            // kept. This is what gets sent and cached when no redirect marker is found.
            finalData = buildResponse(r, data, removeCookieDomain = false)
            var decompressed = false

            if (cacheKey == SPORTS_CONFIGURATION_PATH) {
                // Only bodies over 10 bytes that are flagged compressed get gunzipped. Setting
                // decompressed tells buildResponse to rewrite the length headers.
                if (fd.count() > 10 && r.isCompressed) { // data can be empty for bytes
                    fd = GZIPInputStream(ByteArrayInputStream(fd)).readBytes()
                    decompressed = true
                }

                // Magic number
                val dataPeekSize = 10
                // Stays unfilled for bodies of 10 bytes or fewer, so the marker check below cannot
                // match them.
                val bytes = ByteArray(dataPeekSize)

                if (fd.count() > dataPeekSize) {
                    System.arraycopy(fd, 0, bytes, 0, dataPeekSize)
                }

                val peekString = String(bytes)
                // A body starting with the ten ASCII bytes 'redirectto' switches the domain
                // instead of returning configuration data.
                if (cacheKey == SPORTS_CONFIGURATION_PATH && fd.count() > dataPeekSize && peekString == "redirectto") {

                    // Skips 11 bytes, which are the marker plus the byte after it. The rest is
                    // parsed as a URI whose 'rl' query parameter gives the new domain.
                    val rest = ByteArray(fd.count() - 11)
                    System.arraycopy(fd, 11, rest, 0, fd.count() - 11)

                    val string = String(rest)
                    val uri = Uri.parse(string)

                    val domain = URL(uri.getQueryParameter("rl"))

                    val cookies = CookieRepository.getInstance().getCookies()
                    val domainUri = URI(domain.toHostWithScheme() + domain.path)
                    // Each stored cookie is copied onto the new domain. runBlocking on Main blocks
                    // this callback until that cookie has been added.
                    cookies.forEach {
                        val cookie = it.copyForDomain(domainUri.toURL()) as HttpCookie
                        runBlocking(Dispatchers.Main) {
                            CookieRepository.getInstance().addCookie(cookie)
                        }
                    }

                    val hostUrl = URL(domain.toHostWithScheme())
                    // After this, default-path requests are joined onto the new host.
                    CookieRepository.getInstance().activeDomain = hostUrl
                    DataRegistry.config.domain = hostUrl

                    // The body is 'redirectto:?rld=' plus the current time in milliseconds, then
                    // '#' and the 'rl' URL's fragment, or nothing after '#' when there is no
                    // fragment.
                    val redirectText = "redirectto:?rld=${System.currentTimeMillis()}#${domain.toURI().fragment ?: ""}"
                    finalData = buildResponse(r, redirectText.toByteArray(), decompressed = decompressed)

                    responder.sendBytes(finalData)

                    return@complete
                }
            }

            responder.sendBytes(finalData)

            // Caching happens after sending, and only for keys that isCacheable accepts.
            if (isCacheable(cacheKey))
                cache.putData(cacheKey, finalData)

        } catch (e: NullPointerException) {
            // Both handlers cancel the responder, so the client never gets a partial reply.
            ErrorReporter.trace("Error parsing uri for request -> ${r.url}")
            responder.cancel()
        } catch (e: Exception) {
            ErrorReporter.trace("Error handling response to request -> ${r.url} -> ${e.message}}")
            responder.cancel()
        }
    }

    // Failures are never cached. An HTTP error response is passed through with its status, headers
    // and body, while a failure with no response gets an empty TEAPOT reply.
    proxiedRequest.onResponseError = { error, data, httpResponse ->
        InfoReporter.log(LogGroup.WEB_SERVER_ENTRY, "Failed Loading $cacheKey from origins -> $error")

        val responseData = if (httpResponse != null) {
            buildResponse(httpResponse, data ?: byteArrayOf(), false)
        } else {
            // Empty TEAPOT response to handle load failure
            """
            HTTP/1.1 ${HttpStatus.TEAPOT.code} ${HttpStatus.TEAPOT.reason}
            Content-Length: 0
            Server: local-b365\r\n\r\n
            """.toByteArray()
        }
        responder.sendBytes(responseData)
    }

    proxiedRequest.loadRequest(request)
}

/**
 * Serves '/gen6proxy/' requests by loading the URL given in the 'url' query parameter. If that URL
 * cannot be parsed, the request is cancelled. With 'cache=true', the reply is stored under the
 * full incoming URL.
 */
private fun proxyRequest(request: HttpRequest2, responder: RequestResponder, url: String) {

    val uri = Uri.parse(url)
    val proxyUrl = uri.getQueryParameter("url")

    val originUrl = try {
        URL(proxyUrl)
    } catch (e: MalformedURLException) {
        responder.cancel()
        return
    }

    val shouldCache = uri.getQueryParameter("cache")

    request.url = originUrl.toString()

    // Both Origin and Referer name the configured domain rather than the local server.
    request.headers["Origin"] = DataRegistry.config.domain.toHostWithScheme()
    request.headers["Referer"] = DataRegistry.config.domain.toHostWithScheme()


    log("gen6proxy -> $originUrl")
    CounterLogger.increment(CounterKey.RequestProxied)

    val proxiedRequest = WebServerRequest()
    proxiedRequest.onComplete = { data, r ->
        val d = buildResponse(r, data)
        responder.sendBytes(d)

        if (shouldCache == "true") {
            cache.putData(url, d)
        }
    }

    proxiedRequest.onResponseError = { error, data, httpResponse ->
        InfoReporter.log(LogGroup.WEB_SERVER_ENTRY, "Failed Loading $url from origins -> $error")

        val responseData = if (httpResponse != null) {
            buildResponse(httpResponse, data ?: byteArrayOf(), false)
        } else {
            // Empty TEAPOT response to handle load failure
            """
            HTTP/1.1 ${HttpStatus.TEAPOT.code} ${HttpStatus.TEAPOT.reason}
            Content-Length: 0
            Server: local-b365\r\n\r\n
            """.toByteArray()
        }
        responder.sendBytes(responseData)
    }

    proxiedRequest.loadRequest(request)
}

/**
 * Empties the shared cache and answers with 200, an empty body, and only the status line and
 * Server header.
 */
private fun clearCacheAndRespond(request: HttpRequest2, responder: RequestResponder) {

    clearCache()

    val r = HttpResponse(
        URI(request.url),
        HttpStatus.OK.code,
        emptyMap()
    )

    val data = byteArrayOf()
    val response = buildResponse(r, data, removeCookieDomain = false)

    responder.sendBytes(response)
}

/**
 * Drops one trailing slash from the domain, so 'host/' and '/p' join as 'host/p'. In paths
 * containing 'Blob', each '|' becomes '%7C', so 'Blob?a|b' becomes 'Blob?a%7Cb'.
 */
private fun joinDomainAndPath(domain: String, path: String): String {
    val lastIndex = domain.length - 1

    val hostUrl =
        /**
         * Strip trailing slash
         */
        if (domain.lastIndexOf("/") == lastIndex)
            domain.substring(0, lastIndex)
        else domain

    val encodedPipes = if (path.indexOf("Blob") > -1) path.replace("|", "%7C") else path
    return hostUrl + encodedPipes
}

/**
 * Writes the status line, the Server header, the filtered origin headers, a blank line, then the
 * body. Unknown status codes become TEAPOT. When decompressed is set, the origin's
 * Content-Encoding and Content-Length are dropped and a Content-Length equal to body.size is
 * written; otherwise no length is added.
 */
private fun buildResponse(
    response: HttpResponse, body: ByteArray, removeCookieDomain: Boolean = true, decompressed: Boolean = false
): ByteArray {

    var headers = ""

    response.headers.entries.forEach {
        var value = it.value
        // Headers with a null key are skipped.
        val key = it.key ?: return@forEach
        // Transfer-Encoding is always dropped because the body is written out whole.
        val isHopByHop = hopByHopHeaders[key] ?: false
        val skipBodyHeader = decompressed && bodyHeaders[key] ?: false
        if(isHopByHop || skipBodyHeader) return@forEach
        if(removeCookieDomain && key == "Set-Cookie"){
            // Removes ' Domain=...' attributes from the Set-Cookie value, ignoring case.
            value = value.replace(" Domain=[a-zA-Z0-9\\\\.,]*".toRegex(RegexOption.IGNORE_CASE), "")
        }
        headers += "\r\n$key: $value"
    }

    val responseCode = try {
        HttpStatus.fromCode(response.code) ?: HttpStatus.TEAPOT
    } catch (e: IOException) {
        HttpStatus.TEAPOT
    }

    val responseArray = if (decompressed) {
        "HTTP/1.1 ${responseCode.code} ${responseCode.reason}\r\nContent-Length: ${body.size}\r\nServer: local-b365$headers\r\n\r\n".toByteArray()
    } else {
        "HTTP/1.1 ${responseCode.code} ${responseCode.reason}\r\nServer: local-b365$headers\r\n\r\n".toByteArray()
    }

    val array = ByteArray(responseArray.size + body.size)
    System.arraycopy(responseArray, 0, array, 0, responseArray.size)
    System.arraycopy(body, 0, array, responseArray.size, body.size)

    return array
}

fun clearCache() {
    cache.clear()
    InfoReporter.log(LogGroup.WEB_SERVER_ENTRY, "Cache Cleared")
}

/**
 * Only the root page, paths containing '/Blob?', and the sports configuration key pass. Proxy
 * replies skip this check.
 */
private fun isCacheable(url: String): Boolean {
    return when {
        (url.contains("/Blob?", ignoreCase = false)) -> true
        (url == "/") -> true
        (url == SPORTS_CONFIGURATION_PATH) -> true
        else -> false
    }
}

/**
 * Header names are matched exactly, so only the casings listed here are recognised.
 */
private val hopByHopHeaders = mapOf(
    "Transfer-Encoding" to true,
    "transfer-encoding" to true,
)
private val bodyHeaders = mapOf(
    "Content-Encoding" to true,
    "content-encoding" to true,
    "Content-Length" to true,
    "content-length" to true
)
