/*
 * Sends HTTP requests through one OkHttp client shared by every loader and hands the results to a
 * DataListener and a set of optional callback properties. load builds and queues the request off
 * the main thread, and HTTPLoaderCallback handles the outcome on OkHttp's threads. Each outcome
 * fires some callbacks directly on that thread and posts the rest to the main dispatcher through
 * ValidationManager.invokeLater. The handler reads the callback properties only when the outcome
 * arrives, so changes made while a request is in flight still take effect.
 */
package com.calbeza.gen6.net

import android.os.Looper
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.validation.ValidationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

open class HTTPLoader {
	var listener: DataListener? = null
	var onBytes: ((ByteArray) -> Unit)? = null
	var onResponse: ((ByteArray, HttpResponse) -> Unit)? = null
	/**
	 * Runs on the OkHttp callback thread, before the main-thread callbacks are queued, and only
	 * for 2xx responses.
	 */
	var onComplete: ((ByteArray, HttpResponse) -> Unit)? = null
	/**
	 * Runs on the OkHttp callback thread for every kind of failure; its body and response are null
	 * unless the server answered with a non-2xx status.
	 */
	var onResponseError: ((String, ByteArray?, HttpResponse?) -> Unit)? = null
	var onError: ((String) -> Unit)? = null
	/**
	 * Runs on the main thread only for non-2xx responses, never for network or processing
	 * failures.
	 */
	var onFailure: ((String, ByteArray?, HttpResponse?) -> Unit)? = null

	private val enabled = true

	/**
	 * The base value is always true; a subclass can return false to leave gzip bodies compressed.
	 */
	open val isEnabled: Boolean
		get() {
			return enabled
		}

	fun load(url: String, options: HttpRequest) {
		// myLooper is null on threads without a looper, so those threads do not count as main and
		// go straight on.
		val currentThread = Looper.myLooper()
		val isMain = currentThread == Looper.getMainLooper()

		if (isMain) {
			// Re-enters load on the IO dispatcher so the request is never built on the main
			// thread; the caller returns at once.
			CoroutineScope(Dispatchers.IO).launch {
				load(url, options)
			}
			return
		}

		val variables = options.urlVariables?.let {
			"?${it.toQueryString()}"
		}
		val fullUrl = "$url${variables.orEmpty()}"

		val builder = Request.Builder()
		val finalUrl = when {
			fullUrl.startsWith("ws:", ignoreCase = true) -> "http:${fullUrl.substring(3)}"
			fullUrl.startsWith("wss:", ignoreCase = true) -> "https:${fullUrl.substring(4)}"
			else -> fullUrl
		}
		// toHttpUrl throws IllegalArgumentException for a URL that does not parse, and it escapes
		// load with no callback fired.
		builder.url(finalUrl.toHttpUrl())

		if (options.method == HttpMethod.POST) {
			// Null data sends an empty body.
			val body = options.data.orEmpty().toByteArray(Charsets.UTF_8)
			val length = body.size
			builder.method(options.method.value, body.toRequestBody(null, 0, length))
		} else {
			builder.method(options.method.value, null)
		}

		builder.header("User-Agent", UserAgent.defaultUserAgent)

		if (options.method == HttpMethod.POST) {
			builder.header("Content-Type", options.contentType.value)
		}

		// header() replaces earlier values with the same name, so these entries can override
		// User-Agent and Content-Type.
		options.headers?.forEach { (key, value) ->
			builder.header(key, value)
		}

		val request = builder.build()
		// The handler gets fullUrl before the ws/wss rewrite, so logs and HttpResponse URIs show
		// that form.
		val httpLoaderHandler = HTTPLoaderCallback(fullUrl.toString(), this, options, request)
		// Queued on the shared client's dispatcher. A second enqueue of the same call throws.
		client.newCall(request).enqueue(httpLoaderHandler)
	}


	internal class HTTPLoaderCallback(val url: String,
                                      private val loader: HTTPLoader,
                                      private val options: HttpRequest,
                                      private val request: Request
	) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            InfoReporter.log(LogGroup.GEN6_ENTRY, "Failed to make request for $url -> ${e.message} -> ${e.cause}")
            loader.onResponseError?.invoke("HTTP LOADER ERRORED -> " + e.message, null, null)
            CoroutineScope(Dispatchers.Main).launch {
                ValidationManager.instance.invokeLater {
                    loader.listener?.onError("HTTP LOADER ERROR -> " + e.message)
                    loader.onError?.invoke("HTTP LOADER ERROR -> " + e.message)
                }
            }
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                //Pull out all cookies into the cache.
                val cookieJar = client.cookieJar
                if(cookieJar is OkHttpCookieJar) {
                    val headers = response.headers("Set-Cookie")
                    for(header in headers) cookieJar.parseCookieHeader(header, request.url.host)
                }

                if (response.code in 200..299) {
                    val headers = response.headers
                    val contentEncoding = response.header("Content-Encoding")
                    // The contains check also matches values such as "x-gzip".
                    var isGzip = contentEncoding?.contains("gzip") == true

                    // A 2xx without a body throws here and is traced, then reported through the
                    // error callbacks.
                    var responseBody = response.body?.bytes() ?: throw Exception("Failed to get response data for successful request -> $url")

                    if (isGzip && loader.isEnabled) {
                        // Cleared after inflating so HttpResponse reports the body as already
                        // plain; if isEnabled is false the compressed bytes go out with the flag
                        // true.
                        isGzip = false
                        val byteStream = ByteArrayInputStream(responseBody)
                        responseBody = GZIPInputStream(byteStream).readBytes()
                    }

                    // An exception thrown by onComplete lands in the catch block, so the error
                    // callbacks then fire after a success.
                    loader.onComplete?.invoke(responseBody, HttpResponse(URI.create(url), response.code, headers.toMultimap(), isGzip))

                    CoroutineScope(Dispatchers.Main).launch {
                        ValidationManager.instance.invokeLater {
                            loader.listener?.onData(responseBody)
                            loader.onBytes?.invoke(responseBody)
                            loader.onResponse?.invoke(responseBody, HttpResponse(URI.create(url), response.code, headers.toMultimap(), isGzip))
                        }
                    }
                } else {
                    val m = response.message
                    val headers = response.headers
                    // ignoreHttpErrors only suppresses this log line; the error callbacks below
                    // still fire.
                    if(!options.ignoreHttpErrors) {
                        InfoReporter.log(LogGroup.GEN6_ENTRY, "HTTPLoader received error $m")
                    }

                    // The body of a non-2xx response is never read, so callbacks get an empty
                    // array and a response built without the gzip flag.
                    loader.onResponseError?.invoke(m, ByteArray(0), HttpResponse(URI.create(url), response.code, headers.toMultimap()))

                    CoroutineScope(Dispatchers.Main).launch {
                        ValidationManager.instance.invokeLater {
                            loader.listener?.onError(m)
                            loader.onError?.invoke(m)
                            loader.onFailure?.invoke(m, ByteArray(0), HttpResponse(URI.create(url), response.code, headers.toMultimap()))
                        }
                    }
                }
            } catch (e: Exception) {
                // Covers failures in cookie parsing, body reading, decompression and the callbacks
                // invoked on this thread.
                ErrorReporter.trace("Error processing response for -> $url -> ${e.message} -> ${e.cause}",
                                "Response code: ${response.code}, ${e.stackTrace.joinToString(" ->\n")}")
                loader.onResponseError?.invoke("HTTP LOADER ERRORED -> " + e.message, null, null)
                CoroutineScope(Dispatchers.Main).launch {
                    ValidationManager.instance.invokeLater {
                        loader.listener?.onError("HTTP LOADER ERROR -> " + e.message)
                        loader.onError?.invoke("HTTP LOADER ERROR -> " + e.message)
                    }
                }
            } finally {
                // Closes the response on every path; the body bytes were already copied out.
                response.close()
            }
        }
	}

	/**
	 * Converts HttpRequest2 into the HttpRequest type that load reads: an unknown method becomes
	 * GET, a missing content type becomes TEXT_PLAIN, and the body is decoded as UTF-8.
	 */
	fun loadRequest(request: HttpRequest2) {
		val method = HttpMethod.lookup(request.httpMethod) ?: HttpMethod.GET
		val contentType = request.contentType ?: ContentType.TEXT_PLAIN
		val payload = request.body?.let { String(it, Charsets.UTF_8) }
		val legacyRequest = HttpRequest(method, contentType, payload, null, null, request.headers, false)

		load(request.url, legacyRequest)
	}

	companion object {
        private const val POOL_SIZE = 10

        var sharedTag: String? = null

        /**
         * Built once and shared by all loaders, so the connection pool, cookie jar and request
         * limit apply across every instance.
         */
        private val client: OkHttpClient = run {
            val builder = OkHttpClient.Builder()
            val unit = TimeUnit.SECONDS
            // The connect, read and write timeouts are OkHttp's defaults (10 s).
            builder.connectionPool(ConnectionPool(POOL_SIZE, 15L, unit))
            builder.cookieJar(OkHttpCookieJar())
            val client = builder.build()
            // Caps concurrent calls across all hosts at POOL_SIZE; the dispatcher queues any extra
            // calls until one finishes.
            client.dispatcher.maxRequests = POOL_SIZE
            client
        }
	}
}
