/*
 * Runs a minimal loopback-only server. start() queues a listen loop on a single listener thread,
 * which binds a server socket and hands each accepted client, wrapped in an HttpConnection, to a
 * 20-thread worker pool. stop() clears the running flag and closes the socket on a worker thread,
 * which unblocks accept() so both loops can end. Both pools live in the companion, so every server
 * instance shares them.
 */
package com.calbeza.gen6.net

import com.calbeza.gen6.reporting.log
import kotlinx.coroutines.asCoroutineDispatcher
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import java.util.concurrent.Executors

class HttpServer {
    private var serverSocket: ServerSocket? = null
    /**
     * Volatile because stop() writes it from the caller's thread while the listener thread reads
     * it in both loops.
     */
    @Volatile
    private var running = true
    var handler: ((HttpRequest2, RequestResponder) -> Unit)? = null

    companion object {
        /**
         * A single thread, so a second server's start() waits in the queue until the first listen
         * loop ends.
         */
        private val listenerExecutor = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
        /**
         * Up to 20 connections are handled at once; further ones wait in the executor's queue.
         */
        private var workerExecutor = Executors.newFixedThreadPool(20).asCoroutineDispatcher()

        @JvmStatic
        fun runConnection(connection: HttpConnection) = processConnection(connection)

        /**
         * Re-enters listen() whenever it returns while still running, so a socket that closes
         * without stop() is bound again on the same port.
         */
        private fun listenLoop(server: HttpServer, port: Int) {
            while(server.running) {
                server.listen(port)
            }
        }

        @JvmStatic
        fun shutdownServer(server: HttpServer) = closeServerSocket(server)

        private fun processConnection(connection: HttpConnection) {
            connection.handleRequest()
        }

        /**
         * Closing makes the accept() blocked in listen() throw, which ends its loop once running
         * is false.
         */
        private fun closeServerSocket(server: HttpServer) {
            try {
                server.serverSocket?.close()
                server.serverSocket = null

            } catch(e: SocketException) {

                log("HTTP shutdown error - ${e.message} --> ${e.cause}")
            }
        }
    }

    /**
     * Set before queuing so that a flag cleared by an earlier stop() doesn't end the new loop at
     * once.
     */
    fun start(port: Int) {
        running = true
        listenerExecutor.executor.execute { listenLoop(this, port) }
    }

    /**
     * Cleared before the close so that listenLoop exits after accept() fails rather than binding a
     * new socket.
     */
    fun stop() {
        running = false
        workerExecutor.executor.execute { shutdownServer(this) }
    }

    private fun listen(port: Int) {
        // Up to 50 pending connections may wait to be accepted; only this device (loopback) can connect.
        val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        serverSocket = socket
        log("Server listening on port $port")
        while(running && !socket.isClosed) {
            try {
                val clientSocket = socket.accept()
                // A socket that comes back already closed ends this listen pass; listenLoop
                // rebinds if still running.
                if( false == clientSocket.isClosed) {
                    clientSocket.keepAlive = true
                    val connection = HttpConnection(this, clientSocket)
                    // Handing off lets the listener thread return straight to accept().
                    workerExecutor.executor.execute { runConnection(connection) }
                } else {
                    break
                }
            } catch( e: IOException ) {
                // This also catches the SocketException from stop()'s close; the loop condition
                // then ends the pass.
                log("HTTP Listen And Server Error - ${e.message} --> ${e.cause}")
            }
        }
    }
}
