package com.calbeza.gen6.net

import android.os.Looper
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.validation.ValidationManager
import v8.f0_2
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

open class HTTPLoader {
	var listener: DataListener? = null
	var onBytes: ((ByteArray) -> Unit)? = null
	var onResponse: ((ByteArray, HttpResponse) -> Unit)? = null
	var onComplete: ((ByteArray, HttpResponse) -> Unit)? = null
	var onResponseError: ((String, ByteArray?, HttpResponse?) -> Unit)? = null
	var onError: ((String) -> Unit)? = null
	var onFailure: ((String, ByteArray?, HttpResponse?) -> Unit)? = null

	private val enabled = true

	open val isEnabled: Boolean
		get() {
			return enabled
		}

	fun load(url: String, options: HttpRequest) {
		val currentThread = Looper.myLooper()
		val isMain = currentThread == Looper.getMainLooper()

		// A call on the main looper returns at once and re-enters load from the lambda, so the
		// request is never built on the main thread here.
		if (isMain) {
			w1.c_2.a1(s.d_2.b(f0_2.b)) {
				load(url, options)
			}
			return
		}

		val variables = options.urlVariables?.let {
			"?${it.toQueryString()}"
		}
		val fullUrl = "$url${variables.orEmpty()}"

		val builder = z8.w_2.a_2()
		val finalUrl = when {
			fullUrl.startsWith("ws:", ignoreCase = true) -> "http:${fullUrl.substring(3)}"
			fullUrl.startsWith("wss:", ignoreCase = true) -> "https:${fullUrl.substring(4)}"
			else -> fullUrl
		}
		val urlBuilder = z8.r_2.a_2()
		urlBuilder.d(null, finalUrl)
		builder.a = urlBuilder.a()

		if (options.method == HttpMethod.POST) {
			// A POST with null data sends an empty body. Other methods never send a body.
			val body = options.data.orEmpty().toByteArray(Charsets.UTF_8)
			val length = body.size
			a9.c_2.c(body.size, 0, length)
			builder.c(options.method.value, z8.x_2(body, null, length, 0))
		} else {
			builder.c(options.method.value, null)
		}

		builder.b("User-Agent", Device.getDefaultUserAgent())

		if (options.method == HttpMethod.POST) {
			builder.b("Content-Type", options.contentType.value)
		}

		options.headers?.forEach { (key, value) ->
			builder.b(key, value)
		}

		val request = builder.a()
		val call = d9.e_2(client, request, false)
		val httpLoaderHandler = HTTPLoaderCallback(fullUrl.toString(), this, options, request)
		// Marks the call as executed, so it is queued only once. A second attempt throws.
		if (!call.n.compareAndSet(false, true)) {
			throw IllegalStateException("Already Executed")
		}
		call.o = h9.h_2.a.g()

		// Queue the call on the client's dispatcher, sharing the per-host call counter with a queued or running call to the same host.
		val dispatcher = call.z.k
		val asyncCall = call.a_2(httpLoaderHandler)
		synchronized(dispatcher) {
			dispatcher.c.add(asyncCall)
			if (!call.B) {
				val host = asyncCall.a()
				val existing = dispatcher.d.firstOrNull { it.a() == host }
					?: dispatcher.c.firstOrNull { it.a() == host }
				if (existing != null) {
					asyncCall.k = existing.k
				}
			}
		}
		dispatcher.b()
	}


	internal class HTTPLoaderCallback(val url: String,
                                      private val loader: HTTPLoader,
                                      private val options: HttpRequest,
                                      private val request: z8.w_2
	) : z8.e_2 {

        override fun onFailure(call: z8.d_2, e: IOException) {
            InfoReporter.report(LogGroup.GEN6_ENTRY, "Failed to make request for $url -> ${e.message} -> ${e.cause}")
            // This runs on the callback thread, before the posted listener and onError callbacks.
            loader.onResponseError?.invoke("HTTP LOADER ERRORED -> " + e.message, null, null)
            w1.c_2.a1(s.d_2.b(x8.i_2.a)) {
                ValidationManager.instance.post {
                    loader.listener?.onError("HTTP LOADER ERROR -> " + e.message)
                    loader.onError?.invoke("HTTP LOADER ERROR -> " + e.message)
                }
            }
        }

        override fun onResponse(call: z8.d_2, response: z8.y_2) {
            try {
                //Pull out all cookies into the cache.
                val cookieJar = client.t
                // Cookies are stored for every status, before the status check.
                if(cookieJar is OkHttpCookieJar) {
                    val headers = response.p.l()
                    for(header in headers) cookieJar.saveCookie(header, request.b_4.e)
                }

                if (response.n in 200..299) {
                    val headers = response.p
                    val contentEncoding = z8.y_2.a(response, "Content-Encoding")
                    var isGzip = contentEncoding?.contains("gzip") == true

                    // A 2xx without a body throws here and is only traced. No loader callback
                    // fires.
                    var responseBody = response.q?.a() ?: throw Exception("Failed to get response data for successful request -> $url")

                    if (isGzip && loader.isEnabled) {
                        // Cleared after inflating, so HttpResponse does not flag the bytes as
                        // gzip. When isEnabled is false, the raw gzip bytes are passed on with the
                        // flag still true.
                        isGzip = false
                        val byteStream = ByteArrayInputStream(responseBody)
                        responseBody = GZIPInputStream(byteStream).readBytes()
                    }

                    // Runs synchronously, before the posted callbacks, and shares the same byte
                    // array with them.
                    loader.onComplete?.invoke(responseBody, HttpResponse(URI.create(url), response.n, headers.j(), isGzip))

                    w1.c_2.a1(s.d_2.b(x8.i_2.a)) {
                        ValidationManager.instance.post {
                            loader.listener?.onData(responseBody)
                            loader.onBytes?.invoke(responseBody)
                            loader.onResponse?.invoke(responseBody, HttpResponse(URI.create(url), response.n, headers.j(), isGzip))
                        }
                    }
                } else {
                    val m = response.m
                    val headers = response.p
                    if(!options.ignoreHttpErrors) {
                        InfoReporter.report(LogGroup.GEN6_ENTRY, "HTTPLoader received error $m")
                    }

                    // Error callbacks get an empty array, never the server's body.
                    loader.onResponseError?.invoke(m, ByteArray(0), HttpResponse(URI.create(url), response.n, headers.j()))

                    w1.c_2.a1(s.d_2.b(x8.i_2.a)) {
                        ValidationManager.instance.post {
                            loader.listener?.onError(m)
                            loader.onError?.invoke(m)
                            loader.onFailure?.invoke(m, ByteArray(0), HttpResponse(URI.create(url), response.n, headers.j()))
                        }
                    }
                }
            } catch (e: Exception) {
                ErrorReporter.trace("Error processing response for -> $url -> ${e.message} -> ${e.cause}",
                                "Response code: ${response.n}, ${e.stackTrace.joinToString(" ->\n")}")
            } finally {
                // Runs on every path. The posted lambdas capture only the bytes, status and
                // headers.
                response.close()
            }
        }
	}

	fun loadRequest(request: HttpRequest2) {
		// An unknown method falls back to GET. Under GET, load drops the body.
		val method = HttpMethod.fromString(request.httpMethod) ?: HttpMethod.GET
		val contentType = request.contentType ?: ContentType.TEXT_PLAIN
		// The bytes are decoded as UTF-8 here and re-encoded in load.
		val payload = request.body?.let { String(it, Charsets.UTF_8) }
		val legacyRequest = HttpRequest(method, contentType, payload, null, null, request.headers, false)

		load(request.url, legacyRequest)
	}

	companion object {
        private const val POOL_SIZE = 10

        var sharedTag: String? = null

        /**
         * All loaders share this client, along with its cookie jar and dispatcher.
         */
        private val client: z8.u_2 = run {
            val builder = z8.u_2.a_2()
            val unit = TimeUnit.SECONDS
            builder.r = a9.c_2.b()
            builder.t = a9.c_2.b()
            builder.s = a9.c_2.b()
            builder.b = u0.n_2(POOL_SIZE, 15L, unit)
            builder.j = OkHttpCookieJar()
            val client = z8.u_2(builder)
            val dispatcher = client.k
            // Takes the same dispatcher lock that load uses when queuing.
            synchronized(dispatcher) {
                dispatcher.a = POOL_SIZE
            }
            dispatcher.b()
            client
        }
	}
}
