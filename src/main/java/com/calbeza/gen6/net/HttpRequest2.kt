/*
 * Holds an HTTP request and builds one from raw bytes. parse reads the request line and checks the
 * path against the configured domain. It then reads header lines until the reader returns null,
 * copying every header that is not restricted. It returns the request together with the reader's
 * remaining count and the Content-Length value, so the caller can find and size the body. parse
 * never sets body.
 */
package com.calbeza.gen6.net

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.reporting.log
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

class HttpRequest2(
        var url: String,
        val httpMethod: String
) {

    var body: ByteArray? = null
    /**
     * Set by parse from a Content-type header; otherwise it stays null.
     */
    var contentType: ContentType? = null
    val headers: MutableMap<String, String> = mutableMapOf()

    companion object RequestParser {

        @Throws(ParseException2::class)
        private fun parseRequestLine(line: String): Triple<String, String,String> {
            // Splits on single spaces, so "GET /a HTTP/1.1" gives three parts; a doubled space
            // gives more parts and throws.
            val requestParts = line.split(" ")
            if (requestParts.size != 3) throw ParseException2("Failed To Parse Request Line")

            val (httpMethod, url, httpVersion) = requestParts
            return Triple(httpMethod, url, httpVersion)
        }

        fun parse(data: ByteArray): Triple<HttpRequest2, Int, Int> {


            val lineReader = LineReader(data, data.size)

            var line = lineReader.readLine()

            // A null first line fails the cast and throws; a malformed line throws
            // ParseException2, which parse does not catch.
            var (httpMethod, url) = parseRequestLine(line as String)

            // If the path cannot form a URL with the configured domain, the request keeps it
            // URL-encoded instead.
            try {
                // The URL is built only to see whether it throws; the result is discarded.
                URL(DataRegistry.config.domain.toHostWithScheme() + "/" + url)
            } catch (e: MalformedURLException) {
                url = URLEncoder.encode(url, "UTF-8")
            }

            val request = HttpRequest2(url, httpMethod)
            var contentLength = 0

            while (true) {

                line = lineReader.readLine() ?: break

                // Only IOException is caught here, so a ParseException2 from a header line without
                // a colon propagates out of parse.
                try{

                    val (headerName, headerValue) = parseHeaderLine(line)

                    // Case-insensitive substring match; an unrecognised value falls back to
                    // TEXT_PLAIN.
                    if(headerName.indexOf("Content-type", ignoreCase = true) > -1){
                        var contentT : ContentType? = ContentType.lookup(headerValue.trim())
                        if(contentT == null){
                            contentT = ContentType.TEXT_PLAIN
                        }
                        request.contentType = contentT
                    }

                    // Restricted headers are not copied into the request's header map.
                    if (restrictedHeaders.indexOf(headerName) > -1) {

                        // The name must match exactly, case included; a non-numeric value gives 0.
                        if (headerName == "Content-Length") contentLength = headerValue.trimStart().toIntOrNull() ?: 0

                        continue
                    }

                    // A repeated header name overwrites the earlier value.
                    request.headers[headerName] = headerValue

                }catch(e : IOException){
                    log("header parse error")
                }
            }


            return Triple(request, lineReader.remaining, contentLength)
        }

        @Throws(ParseException2::class)
        private fun parseHeaderLine(headerLine: String): Pair<String, String> {

            // Limit 2 keeps later colons in the value, so "Host: a:80" gives "Host" and "a:80".
            val headerParts = headerLine.split(":", limit = 2)
            if(headerParts.size < 2) {
                println("headerLine "+headerLine)
                throw ParseException2("Failed To Parse Header Line")
            }
            val (nm, vl) = headerParts
            return Pair(nm.trim(), vl.trim())
        }
    }
}
