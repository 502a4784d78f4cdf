/*
 * Serves one accepted socket. It reads a request, passes it with a responder to the server's
 * handler, and writes the reply bytes back. Reads take chunks of up to bufferSize bytes.
 * HttpRequest2.parse splits the first chunk into headers and the start of the body, and later
 * chunks are appended until the Content-Length is reached. Read failures close the socket without
 * a reply. The responder receives a callback that closes the socket.
 */
package com.calbeza.gen6.net

import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.reporting.log
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket

class HttpConnection(private val server: HttpServer, private val socket: Socket) {

    private var bufferSize = 30_000

    init {
        socket.reuseAddress = true
    }

    private fun readRequest(): HttpRequest2 {
        val data = readBytes()
        val (request, contentLength, expectedLength) = HttpRequest2.parse(data)
        // contentLength here is the count of bytes left after the headers of the first read, and
        // they start the body; expectedLength is the Content-Length header.
        if (contentLength > data.size) {
            throw HttpException("Content-Length exceeds received data")
        }
        if (contentLength > 0) {
            val postData = ByteArray(contentLength)
            // The body bytes are the tail of the first chunk. Example: with a 500-byte chunk and
            // contentLength 120, bytes 380 to 499 become the body.
            System.arraycopy(data, data.size - contentLength, postData, 0, contentLength)
            request.body = postData
        } else if (request.httpMethod == "POST") {
            if (expectedLength > 0) {
                request.body = readBytes()
            }
        }
        // A body longer than the first read is completed from further reads.
        while ((request.body?.size ?: 0) < expectedLength) {
            request.body = (request.body ?: ByteArray(0)) + readBytes()
        }
        return request
    }

    private fun readBytes(): ByteArray {
        val data = ByteArray(bufferSize)
        // A single read returns whatever has arrived, possibly less than bufferSize, so the size
        // of one chunk is not fixed.
        val length = socket.getInputStream().read(data, 0, bufferSize)
        if (length < 0) {
            throw HttpException("Connection closed before data was read")
        }

        if (length == 0) {
            InfoReporter.log(LogGroup.CONNECTION_ENTRY, "No bytes read")
        }
        val requestHeader = ByteArray(length)
        System.arraycopy(data, 0, requestHeader, 0, length)
        return requestHeader
    }

    fun close() {
        socket.close()
    }

    fun handleRequest() {
        val request: HttpRequest2?

        try {
            request = readRequest()
        } catch (httpException: HttpException) {
            close()
            return
        } catch (e: Exception) {
            log("HTTP Server Error - $e")
            close()
            return
        }

        val responder = RequestResponder(this) { this.close() }
        server.handler?.invoke(request, responder)
    }

    /**
     * Writes provided data to the output stream socket
     *
     * @param data formatted ByteArray of the output data
     */
    fun write(data: ByteArray) {
        // Closing this stream also closes the socket, so write can send only once per connection.
        // An IOException is logged and not rethrown.
        val outputStream = DataOutputStream(socket.getOutputStream())
        try {
            outputStream.write(data)
            outputStream.flush()
            outputStream.close()
        } catch (e: IOException) {
            log("Write Error " + e.message)
        }
    }
}
