/*
 * Works through a list of connection entries in order, starting each entry's transport until one
 * opens, and passes transport events on to a delegate. connect(details) queues entries. connect()
 * resets the counters and starts from the first entry, but only when the state is DISCONNECTED.
 * Each transport close starts the next attempt, so one entry is tried per close. The cycle ends in
 * failure when the list runs out or the attempt limit is passed. publish, subscribe and
 * unsubscribe act on the active transport only while CONNECTED, and they log exceptions instead of
 * throwing them.
 */
package com.calbeza.gen6.net

import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup

class ConnectionManager(delegate: ConnectionDelegate) : SocketListener {

    /**
     * Every callback made through this is skipped while it is null.
     */
    var delegate: ConnectionDelegate? = delegate

    private var attemptCount = 0

    // A value of 0 or less means there is no limit on attempts.
    var maxAttempts: Int = 0
    /**
     * Entry most recently picked by tryNextConnection; close() does not clear it, so url keeps
     * reporting it.
     */
    var currentConnection: ConnectionDetails? = null
        private set
    /**
     * Index of the next entry to try; connect() resets it to 0.
     */
    private var currentConnectionIndex = 0

    private val connections by lazy { ArrayList<ConnectionDetails>() }

    private var connectionState: ConnectionState = ConnectionState.DISCONNECTED

    /**
     * Transport last started; it is disconnected and cleared before each new attempt and on close.
     */
    private var activeTransport: HttpConnection2? = null

    fun tryNextConnection() {

        // attemptCount rises on every call, including the recursive retry below. With maxAttempts
        // 3, the fourth call closes and reports failure before trying any entry.
        if (++attemptCount > maxAttempts && maxAttempts > 0) {
            close(CloseReason.NONE)
            delegate?.onConnectionFailed()
            return
        }

        // With two entries, the third attempt sees index 2 and ends the cycle in failure.
        if (currentConnectionIndex >= connections.size) {
            InfoReporter.log(LogGroup.CONNECTION_ENTRY, "Transport connection cycles completed, connection failed")
            close()
            delegate?.onConnectionFailed()
            return
        }

        val currentConnection = connections[currentConnectionIndex]
        this.currentConnection = currentConnection

        // Advancing before reading the transport lets a null transport fall through to the next entry,
        // so the recursion below always ends.
        currentConnectionIndex++

        disposeTransport()

        val baseTransport = currentConnection.transport

        if (baseTransport == null) {
            ErrorReporter.trace("Invalid connection type $currentConnection")
            tryNextConnection()

            return
        }

        // The listener and session are set before connect() so that the transport's callbacks
        // reach this manager.
        baseTransport.listener = this
        baseTransport.session = currentConnection
        baseTransport.connect()


        activeTransport = baseTransport
    }

    override fun onOpen() {
        connectionState = ConnectionState.CONNECTED
        delegate?.onConnected()
    }

    override fun onMessage(message: TransportMessage) {
        delegate?.onMessage(message)
    }

    /**
     * Any close, whether during an attempt or after connecting, moves on to the next entry rather
     * than reporting a disconnection.
     */
    override fun onClose() {
        tryNextConnection()
    }

    /**
     * Only marks the state; it does not start another attempt itself.
     */
    override fun onFailure() {
        connectionState = ConnectionState.DISCONNECTED
    }

    /**
     * Queues an entry without connecting; it is tried when a cycle reaches its position.
     */
    fun connect(connection: ConnectionDetails) {
        connections.add(connection)
    }

    /**
     * Stops the active transport and sets the state to DISCONNECTED, which lets connect() start a
     * new cycle.
     */
    fun close(reason: CloseReason? = null) {


        disposeTransport()

        connectionState = ConnectionState.DISCONNECTED

    }


    /**
     * Ignored while PENDING or CONNECTED, so repeated calls do not start overlapping cycles.
     */
    fun connect() {


        if (connectionState == ConnectionState.DISCONNECTED) {

            connectionState = ConnectionState.PENDING
            attemptCount = 0
            currentConnectionIndex = 0

            tryNextConnection()

        }
    }

    /**
     * Disconnects first, then drops the reference, so the old transport cannot be used again.
     */
    private fun disposeTransport() {
        activeTransport?.disconnect()
        activeTransport = null
    }


    /**
     * Empty unless connected; when connected, the active transport's url, or empty if there is no
     * transport.
     */
    val transportInfo: String get() = if (connectionState == ConnectionState.CONNECTED) activeTransport?.url ?: "" else ""
    val stateCode get() = connectionState.value
    val url get() = currentConnection?.hostName
    val isReconnecting get() = false
    fun isConnected() = connectionState == ConnectionState.CONNECTED


    /**
     * Dropped silently unless connected; a transport exception is logged and swallowed.
     */
    fun publish(topic: String, message: String) {
        val transport = activeTransport

        if (transport != null && connectionState == ConnectionState.CONNECTED) {
            try {
                transport.publish(topic, message)
            } catch (e: Exception) {
                ErrorReporter.trace("Error in transport method sending $message to $topic", e.message.toString())
            }
        }
    }



    fun subscribe(topic: String) {
        val transport = activeTransport

        if (transport != null && connectionState == ConnectionState.CONNECTED) {
            try {
                transport.subscribe(topic)
            } catch (e: Exception) {
                ErrorReporter.trace("Error in transport method during subscribe to $topic", e.message.toString())
            }
        }
    }


    /**
     * The unsubscribe runs first; each step is skipped on its own when not connected.
     */
    fun switchTopic(subscribeTo: String, unsubscribeFrom: String) {
        unsubscribe(unsubscribeFrom)
        subscribe(subscribeTo)
    }


    fun unsubscribe(topic: String) {
        val transport = activeTransport
        if (transport != null && connectionState == ConnectionState.CONNECTED) {
            try {
                transport.unsubscribe(topic)
            } catch (e: Exception) {
                ErrorReporter.trace("Error in transport method during unsubscribe from $topic", e.message.toString())
            }
        }
    }




}
