/*
 * Runs HTTP requests on behalf of the web page. The JSON payload is turned into an HttpRequest and
 * loaded with HTTPLoader. Both the success and error callbacks build an XHR-like response object
 * and pass it to the registered LoaderResponse JavaScript function. The web view is held weakly,
 * so the handler does not keep it alive, and a response that arrives after the view is gone is
 * dropped.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.QueryParams
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.ui.NativeCallback
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.lang.ref.WeakReference

internal class LoaderMessageHandler(webView: WebViewContainer): JsMessageReceiver {
    /**
     * Read again in each callback, because the load finishes asynchronously and the view may be
     * gone by then.
     */
    private val webViewRef = WeakReference(webView)

    override fun postMessage(message: String) {
        try {

            Gson().fromJson(message, LoaderPayload::class.java).let { payload ->

                val request = HttpRequest().apply {
                    // A missing method falls back to "GET", and a name that lookup does not
                    // recognise also ends up as GET.
                    method = HttpMethod.lookup(payload.options?.method ?: "GET") ?: HttpMethod.GET
                    data = payload.options?.data
                    payload.options?.urlVariables?.let { urlVariables = QueryParams(it) }
                    // If the content type is absent, the request keeps its own default; if it is
                    // present but unrecognised, TEXT_PLAIN is used.
                    payload.options?.contentType?.let { contentType = ContentType.lookup(it) ?: ContentType.TEXT_PLAIN }
                    timeout = payload.options?.timeout
                    headers = payload.options?.customRequestHeaders
                }

                val loader = HTTPLoader().apply {
                    // A successful load is always reported as status 200 and readyState 4,
                    // whatever the server actually returned. The bytes are turned into a String
                    // with the platform default charset.
                    onBytes = { bytes ->
                        val url = payload.url
                        val status = 200
                        val readyState = 4

                        val response = String(bytes)
                        val sanitizedResponseText = response
                            .replace("\\", "\\\\") // Escape backslashes first
                            .replace("\"", "\\\"")
                            .replace("'", "\\'")
                            .replace("\n", "\\n")
                            .replace("\r", "\\r")

                        val responseJson =
                            "{\"url\": \"${url}\", \"readyState\": ${readyState}, \"status\": ${status}, \"responseText\": '${sanitizedResponseText}'}"

                        webViewRef.get()?.let { webView ->
                            val jsString = JsMethodRegistry.findMethodName(NativeCallback.LoaderResponse) + "(${responseJson})"
                            // The response text is escaped so it can sit inside a single-quoted
                            // JavaScript literal. Backslashes are escaped first so the backslashes
                            // added later are not doubled; for example, a\"b becomes a\\\"b.
                            webView.evaluateScript(jsString)
                        }
                    }

                    // Failures are reported in the same shape as a success, with status 0 and the
                    // error text as responseText, so the page handles both through one callback.
                    onError = {  text ->

                        val url = payload.url
                        val status = 0
                        val readyState = 4

                        val response = text
                        val sanitizedResponseText = response
                            .replace("\\", "\\\\") // Escape backslashes first
                            .replace("\"", "\\\"")
                            .replace("'", "\\'")
                            .replace("\n", "\\n")
                            .replace("\r", "\\r")

                        val responseJson =
                            "{\"url\": \"${url}\", \"readyState\": ${readyState}, \"status\": ${status}, \"responseText\": '${sanitizedResponseText}'}"

                        webViewRef.get()?.let { webView ->
                            val jsString = JsMethodRegistry.findMethodName(NativeCallback.LoaderResponse) + "(${responseJson})"
                            webView.evaluateScript(jsString)
                        }
                    }
                }

                // Any URL that starts with "http" (which includes "https") is used as given.
                // Anything else is treated as a path under the configured domain, with the
                // domain's trailing slashes trimmed; for example, a domain ending in "/" and the
                // path "p" give domain + "/p" with a single slash.
                val url = if (payload.url.startsWith("http")) payload.url else "${DataRegistry.config.domain.toString().trimEnd('/')}/${payload.url}"

                loader.load(
                    url = url,
                    options = request
                )
            }

        } catch (e: JsonSyntaxException) {
            // Only JSON decoding errors are caught here; no request is started for them.
            ErrorReporter.trace("Error decoding loader payload", message)
        }
    }
}
